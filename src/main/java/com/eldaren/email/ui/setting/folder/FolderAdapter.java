/*
 * Keeps a settings folder tree in step with folder add and remove events and draws each row.
 * addFolders seeds the tree from every message of a folder, addFolder inserts one entry under its
 * parent's existing item, and removeFolder drops one entry. Each of these refreshes the list only
 * after the tree reports a change. findItem looks an entry up by id, first among roots and then
 * among children. getView reuses row views through a ViewHolder tag and indents each row by its
 * depth.
 */
package com.eldaren.email.ui.setting.folder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.FolderIconResolver;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.ui.list2.FolderTreeAdapter;
import com.eldaren.email.ui.list2.MailboxListItem;

/**
 * Folder list for settings: only mail folders (no search results) enter the tree,
 * and rows indent by depth.
 */
class FolderAdapter extends FolderTreeAdapter{
    /**
     * Created once from the constructor's context and reused for every new row view.
     */
    private LayoutInflater inflater;

    FolderAdapter(Context context){
        inflater = LayoutInflater.from(context);
    }

    @Override
    public boolean matches(Message2 message) {
        return message.isUpdatable() && !message.isSearchMailbox();
    }

    /**
     * Each message is synced with a null parent, and the list is notified once after the loop
     * rather than once per message.
     */
    void addFolders(Folder folder){
        for(Message2 message : folder.getMessages()){
            syncTree(message, null, this);
        }
        notifyDataSetChanged();
    }

    void addFolder(Message2 folder){
        // Does nothing when the folder already has an item, so a repeated add event doesn't create
        // a second row.
        if(findItem(folder) == null){
            MailboxListItem item;
            Message2 parent = folder.getParentMessage();
            boolean added = false;
            if(parent == null){
                added = syncTree(folder, null, this);
            }else{
                // A child whose parent has no item yet is skipped, so added stays false and the
                // list is not refreshed.
                item =findItem(parent) ;
                if(item != null){
                    added = syncTree(folder, item, this);
                }
            }
            if(added){
                notifyDataSetChanged();
            }
        }
    }

    void removeFolder(Message2 folder){
        MailboxListItem item = findItem(folder);
        if(item != null){
            // The list is refreshed only when removeItem reports that something was removed.
            if(removeItem(item)){
                notifyDataSetChanged();
            }
        }
    }

    private MailboxListItem findItem(Message2 folder){
        // The child search runs only when no root has this id, and null comes back when neither
        // search finds one.
        MailboxListItem item = (MailboxListItem)findRootById(folder.getId2());
        if(item == null){
            item = (MailboxListItem)findChildById(folder.getId2());
        }
        return item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if(null==convertView){
            convertView = inflater.inflate(R.layout.edit_folder_item,parent,false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        final MailboxListItem item = (MailboxListItem)getItemAt(position);
        holder.folderName.setText(item.getDisplayName());
        // The indent step is the name's text size in pixels, so with 16px text a depth-2 row gets
        // 32px of left padding on its container.
        int indentWidth = (int)holder.folderName.getTextSize();
        ViewUtils.setPaddingLeft(holder.container,indentWidth*item.getDepth());
        holder.icon.setImageResource(FolderIconResolver.getFolderIcon(item.getMailbox()));
        return convertView;
    }

    /**
     * Caches the three child views of a row so that recycled rows skip findViewById.
     */
    private static class ViewHolder{
        final TextView folderName;
        final ImageView icon;
        final View container;

        public ViewHolder(View view){
            folderName = (TextView)view.findViewById(R.id.folder_name);
            icon = (ImageView)view.findViewById(R.id.mailbox_icon);
            container = view.findViewById(R.id.content_container);
        }
    }
}
