/*
 * Encodes a MoveItems request that asks the server to move messages between folders, with one Move
 * element per item in the collection set through setMoveItems. Each MailboxInfo2 supplies the
 * source message id from getDisplayName, the source folder from getPath and the destination folder
 * from getParentKey, and encodeRequest filters out items that lack any of these before writing.
 */
package com.eldaren.email.eas.move;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlWriter;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.send.dto.MailboxInfo2;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Collections;

/**
 * Move messages from one mailbox to another on server.
 *
 * Request:
 * <MoveItems>
 *    <Move>
 *        <SrcMsgId/>
 *        <SrcFldId/>
 *        <DstFldId/>
 *    </Move>
 * </MoveItems>
 *
 * Response:
 * <MoveItems>
 *    <Response>
 *        <SrcMsgId/>
 *        <Status/>
 *        <DstMsgId?/>
 *    </Response>
 * </MoveItems>
 *
 * Items missing any of the ids are skipped and logged. See {@link MoveResult.MoveStatus} for the status codes.
 */
public class MoveItemsCommand extends Command {
    /**
     * Starts as an empty list, so encoding before setMoveItems yields a MoveItems element with no
     * Move children.
     */
    private Collection<MailboxInfo2> moveItems = Collections.emptyList();

    public MoveItemsCommand(CommandParams commandParams) {
        super(commandParams);
    }

    public void setMoveItems(Collection<MailboxInfo2> move) {
        // A null argument is ignored and the previous collection stays; otherwise the caller's
        // collection itself is kept, not copied, so later changes to it show up at encode time.
        if (move != null) {
            moveItems = move;
        }
    }

    @Override
    protected String getCommandName() {
        return "MoveItems";
    }

    @Override
    public boolean isWbxmlRequest() {
        return true;
    }

    @Override
    public byte[] encodeRequest() throws UnsupportedEncodingException {
        final WbxmlWriter w = new WbxmlWriter();
        w.startTag(EasTag.Move_MoveItems);

        for (MailboxInfo2 move : moveItems) {
            // An invalid item is logged and left out, and the rest are still encoded; if all are
            // invalid the request carries no Move elements.
            if (!isValid(move)) {
                logInvalidItem(move);
                continue;
            }
            w.startTag(EasTag.Move_Move);

            w.writeTextTag(EasTag.Move_SrcMsgId, move.getDisplayName());
            w.writeTextTag(EasTag.Move_SrcFldId, move.getPath());
            w.writeTextTag(EasTag.Move_DstFldId, move.getParentKey());

            w.endTag(); // EasTag.Move_Move
        }

        w.endTag(); // EasTag.Move_MoveItems
        w.flush();

        return w.toByteArray();
    }

    private boolean isValid(MailboxInfo2 move) {
        String srcMsgId = move.getDisplayName();
        String srcFldId = move.getPath();
        String dstFldId = move.getParentKey();

        // All three ids must be non-empty; one empty id, such as a blank destination folder,
        // rejects the whole item.
        return !TextUtils2.isEmpty(srcMsgId) && !TextUtils2.isEmpty(srcFldId) && !TextUtils2.isEmpty(dstFldId);
    }

    private void logInvalidItem(MailboxInfo2 move) {
        String srcMsgId = move.getDisplayName();
        String srcFldId = move.getPath();
        String dstFldId = move.getParentKey();

        Logger2.warn("MailClient", "invalid move message serverId:%s, src mailbox:%s, target mailbox:%s",
                srcMsgId, srcFldId, dstFldId);
    }

    @Override
    public String toString() {
        final StringBuilder s = new StringBuilder();
        s.append("MoveCommand: \r\n");

        // Lists every item, including ones that encodeRequest would drop as invalid.
        for (MailboxInfo2 move : moveItems) {
            s.append("srcMsgId:").append(move.getDisplayName());
            s.append(", srcFldId:").append(move.getPath());
            s.append(", dstFldId:").append(move.getParentKey());

            s.append("\r\n");
        }

        return s.toString();
    }
}
