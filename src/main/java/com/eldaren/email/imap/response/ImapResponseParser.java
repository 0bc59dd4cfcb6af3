/*
 * Turns the server's IMAP byte stream into typed response objects, one response per readResponse
 * call. readResponse resets the per-response state inherited from ImapBaseParser and dispatches on
 * the first character or token. Continuation lines, tagged status lines and untagged data each go
 * to their own reader, and these call down through private readers for lists, codes, envelopes and
 * body structures. While a FETCH is parsed, each item is also pushed to the optional fetchHandler.
 * Streamed literals are handed only to that handler, so without one they are skipped rather than
 * stored. Parse errors inside a typed response become an UnknownResponse holding the raw text,
 * while a BYE becomes a RetryableException.
 */
package com.eldaren.email.imap.response;

import com.eldaren.email.codec.Pair2;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.imap.ImapConnection;
import com.eldaren.email.imap.exception.ImapCommandException;
import com.eldaren.email.imap.exception.RetryableException;
import com.eldaren.email.imap.response.BodyPart.BodyExtension;
import com.eldaren.email.imap.response.BodyPart.MultipartBody;
import com.eldaren.email.imap.response.BodyPart.SizeExtension;
import com.eldaren.email.imap.response.BodyPart.StringExtension;
import com.eldaren.email.imap.response.ConditionResponse.ResponseCode;
import com.eldaren.email.imap.response.Envelope.Address;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogEvent;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.SneakyThrows;

public class ImapResponseParser extends ImapBaseParser {
    /**
     * Read once, when the parser is built, from Logger2.DEBUG. Later changes to that flag do not
     * affect this parser. When true, the finally block of readResponse logs the raw text of every
     * response.
     */
    private boolean debugEnabled = Logger2.DEBUG;

    /**
     * The connection supplies the input stream given to the base parser. readResponse stamps its
     * last-used time on each read and uses its short id to tag debug log lines.
     */
    protected ImapConnection connection;
    /**
     * Optional listener fed with FETCH items as they are parsed. When it is null, FETCH fields are
     * only stored on the FetchResponse, and literal bodies such as RFC822.HEADER or BODY[...] are
     * read past and discarded with a warning.
     */
    private ResponseListener fetchHandler;

    /**
     * connection.getInputStream() is called here, so the connection passed in must be non-null and
     * already hold its stream.
     */
    public ImapResponseParser(ImapConnection connection) {
        super(connection.getInputStream());
        this.connection = connection;
    }

    /**
     * Must be set before the FETCH responses it is meant to see are read. Items parsed earlier are
     * not replayed to it.
     */
    protected void setFetchHandler(ResponseListener fetchHandler) {
        this.fetchHandler = fetchHandler;
    }

    /**
     * @throws RetryableException,
     *             ImapCommandException, IOException
     */
    public void expectContinuation() throws ImapCommandException {
        // Reads exactly one response. A BYE never reaches the type check below, because
        // readResponse has already turned it into a RetryableException.
        ImapResponse response = readResponse();

        // Any other response type, such as an untagged EXISTS or a tagged NO, is an error here.
        // The raw text of that response is logged and carried in the ImapCommandException.
        if (response.getType() != ResponseType.CONTINUATION) {
            String error = String.format("Expect Continuation Request but get \"%s\"", rawText());
            Logger2.error(LogEvent.IMAP_PARSER.name(), error);
            throw new ImapCommandException(error);
        }
    }

    /**
     * @throws RetryableException
     * @throws IOException
     */
    @SneakyThrows
    public ImapResponse readResponse() {
        try {
            // Clears the state left by the previous response, so that rawText() and the capture
            // state cover only the response about to be read.
            reset();

            ImapResponse response;

            // Only peeks, so the dispatch character stays in the stream for the chosen reader to
            // consume with expect().
            int ch = peek();
            // The time is stamped before parsing. A response that later fails to parse still
            // counts as activity on the connection.
            if(connection != null){
                connection.setLastUsedTime(System.currentTimeMillis());
            }
            switch (ch) {
                case '+':
                    response = readContinuation();
                    break;
                case '*':
                    response = readUntaggedResponse();
                    break;
                default:
                    // Any other first token is read as an atom. A numeric atom such as "12" is a
                    // command tag; a non-numeric one is handed to readTypedResponse as a keyword.
                    // For example, a line starting "FLAGS" with no "*" is parsed as a FLAGS
                    // response.
                    String tag = readAtom();
                    try {
                        // Used only as a test: the parsed value is discarded and only the
                        // NumberFormatException matters.
                        Integer.parseInt(tag);
                        response = readTaggedStatusResponse(tag);
                    } catch (NumberFormatException fe) {
                        response = readTypedResponse(tag);
                    }
            }

            // A BYE ends the connection. It is never returned; instead it is raised as a
            // RetryableException whose message is the response's toString, with false passed as
            // its first argument.
            if(response.isBye()){
                Logger2.debug("MailClient", "IMAP connection receive BYE");
                throw new RetryableException(false, response.toString());
            }
            return response;
        } catch (RetryableException e) {
            // Rethrown unchanged and not logged as a parse error, so the BYE thrown just above
            // reaches the caller as it is.
            throw e;
        } catch (Exception e) {
            // I/O errors pass through without being logged as parse failures
            if (e instanceof IOException) {
                throw e;
            }
            // Parse failures that escape the typed readers land here. An example is
            // readTaggedStatusResponse throwing for an unknown status word. Both the exception and
            // the raw text read so far are logged before the exception is rethrown; @SneakyThrows
            // lets checked ones pass without a throws clause.
            Logger2.debug("ImapResponseParser", e, "IMAP parser got unexpected exception : %s", e.getMessage());
            Logger2.error(LogEvent.IMAP_PARSER.name(), "parse got exception : " + rawText());
            throw e;
        }finally{
            // Runs for returned, failed and BYE responses alike, so the debug log shows every line
            // received. Lines are prefixed with the connection short id, or with the thread id
            // when there is no connection.
            if (debugEnabled) {
                if (connection != null) {
                    Logger2.debug("ImapResponseParser", connection.getShortId() + " <<< " + rawText());
                } else {
                    Logger2.debug("ImapResponseParser", Thread.currentThread().getId() + " <<< " + rawText());
                }
            }
        }
    }

    private ContinuationResponse readContinuation() {
        // A "+" line may carry text after one or more spaces, or none at all. The space is
        // consumed only when present, so "+" on its own yields empty or whatever readTextLine
        // returns at end of line.
        expect('+');
        if (charMatches(peek(), ' ')) {
            expectSpaces();
        }
        String text = readTextLine();
        // Consumes the line terminator so the next readResponse starts at the beginning of the
        // following response.
        skipEol();
        return new ContinuationResponse(text);
    }

    private ImapResponse readUntaggedResponse() {
        expect('*');
        expectSpaces();
        // The token after "* " decides the response kind. It is either a keyword such as
        // CAPABILITY, or a message number such as the 23 in "* 23 EXISTS", which readTypedResponse
        // handles in its default branch.
        String tag = readAtom();
        return readTypedResponse(tag);
    }

    /**
     * Keywords are matched case-insensitively. Every branch leaves the stream at the end of the
     * response text, and the shared skipEol at the bottom then consumes the CRLF. An
     * ImapParseException from any reader is caught here and the whole line becomes an
     * UnknownResponse, so the caller gets a response object instead of an exception.
     */
    private ImapResponse readTypedResponse(String tag) {
        ImapResponse resp;
        try {
            switch (tag.toUpperCase()) {
                case "LIST":
                    expectSpaces();
                    ListResponse listResponse = new ListResponse();
                    resp = listResponse;
                    listResponse.setMailbox(readListResponse());
                    break;
                case "LSUB":
                    expectSpaces();
                    LsubResponse lsubResponse = new LsubResponse();
                    resp = lsubResponse;
                    lsubResponse.setMailbox(readListResponse());
                    break;
                case "OK":
                case "BAD":
                case "NO":
                case "BYE":
                case "PREAUTH":
                    // The upper-cased keyword is passed on, and parseStatusResponse maps it to a
                    // ResponseStatus. Untagged status lines carry no tag, so none is set.
                    resp = parseStatusResponse(tag.toUpperCase());
                    break;
                case "CAPABILITY":
                    // The CAPABILITY line is split on spaces up to the CR. For example, "*
                    // CAPABILITY IMAP4rev1 IDLE" gives [IMAP4rev1, IDLE].
                    resp = new CapabilityResponse(readSpaceSeparatedUntil('\r'));
                    break;
                case "FLAGS":
                    expectSpaces();
                    FlagsResponse flags = new FlagsResponse();
                    resp = flags;
                    flags.setFlags(readFlagList());
                    break;
                case "SEARCH":
                    resp = readSearchResponse();
                    break;
                case "ID":
                    resp = readIdResponse();
                    break;
                case "ENABLED":
                    resp = readEnabledResponse();
                    break;
                case "NAMESPACE":
                    resp = readNamespaceResponse();
                    break;
                case "STATUS":
                    resp = readStatusAttributes();
                    break;
                case "METADATA":
                    // METADATA, ESEARCH and LANGUAGE are not decoded. The rest of the line is kept
                    // verbatim as an UnknownResponse.
                    resp = readUnknownResponse();
                    break;
                case "ESEARCH":
                    resp = readUnknownResponse();
                    break;
                case "LANGUAGE":
                    resp = readUnknownResponse();
                    break;
                default:
                    try {
                        // A numeric token here is a message number. A non-numeric keyword not
                        // listed above throws NumberFormatException and falls to the
                        // UnknownResponse fallback below, logged only as a warning.
                        int num = Integer.parseInt(tag.toUpperCase());
                        expectSpaces();
                        String what = readAtom().toUpperCase();
                        // The word after the number is first mapped to a code from 0 to 3, and the
                        // second switch builds the response from that code. Any other word stays
                        // -1 and is rejected as a parse error. For example, "* 5 FETCH (...)" maps
                        // to 3 and is parsed by readFetchResponse(5).
                        int intResponseType = -1;
                        switch (what) {
                            case "EXISTS":
                                intResponseType = 0;
                                break;
                            case "RECENT":
                                intResponseType = 1;
                                break;
                            case "EXPUNGE":
                                intResponseType = 2;
                                break;
                            case "FETCH":
                                intResponseType = 3;
                                break;
                            default:
                        }
                        switch (intResponseType) {
                            case 0:
                                resp = new ExistsResponse(num);
                                break;
                            case 1:
                                resp = new RecentResponse(num);
                                break;
                            case 2:
                                resp = new ExpungeResponse();
                                ((ExpungeResponse) resp).setSequenceNumber(num);
                                break;
                            case 3:
                                resp = readFetchResponse(num);
                                break;
                            default:
                                // This ImapParseException is caught by the outer handler of this
                                // method, so an unexpected word after a number also becomes an
                                // UnknownResponse.
                                throw new ImapParseException(
                                        "expect EXISTS/RECENT/EXPUNGE/FETCH, but got : " + what);
                        }
                    } catch (NumberFormatException e) {
                        // The rest of the response is consumed before rawText() is taken, so the
                        // UnknownResponse holds the full line and the stream is positioned for
                        // skipEol.
                        parseToEnd();
                        String raw = rawText();
                        resp = new UnknownResponse(raw);
                        Logger2.warn("ImapResponseParser", "parse error : " + raw);
                    }
            }
        } catch (ImapParseException e) {
            Logger2.debug(
                    "ImapResponseParser",
                    e,
                    "got exception when parser imap response : "
                            + e.getMessage());
            // The same recovery is used for every ImapParseException raised inside the switch,
            // including those thrown deep inside FETCH, envelope or body-structure parsing. The
            // complete raw line is kept and logged at error level.
            parseToEnd();
            String raw = rawText();
            resp = new UnknownResponse(raw);
            Logger2.error(LogEvent.IMAP_PARSER.name(), "parse error : " + raw);
        }

        // Runs for both the normal path and the fallback paths, so each branch above must stop
        // just before the line terminator.
        skipEol();
        return resp;
    }

    /**
     * Used for keywords the parser recognizes but does not decode. The response text is kept
     * verbatim.
     */
    private ImapResponse readUnknownResponse() {
        parseToEnd();
        return new UnknownResponse(rawText());
    }


    @SneakyThrows
    private ImapResponse readTaggedStatusResponse(String tag) {
        // A tagged line is "<tag> <status> <text>". The status word is upper-cased, so "ok" and
        // "OK" are treated alike.
        expectSpaces();
        String status = readAtom().toUpperCase();

        // ERR is treated as a NO response.
        if ("ERR".equals(status)) {
            status = "NO";
        }

        switch (status) {
            case "OK":
            case "BAD":
            case "NO":
            case "BYE": {
                ConditionResponse response;
                try {
                    // Unlike readTypedResponse, this path consumes the line end itself, and the
                    // tag is attached only when the status line parses fully.
                    response = parseStatusResponse(status);
                    skipEol();
                    response.setTag(tag);
                } catch (ImapParseException e) {
                    // When the code or text cannot be parsed, a bare ConditionResponse with the
                    // same status is built. Its text is the entire raw line, so the caller still
                    // sees the outcome of its command.
                    parseToEnd();
                    ResponseStatus responseStatus = ResponseStatus.fromString(status);
                    response = new ConditionResponse(responseStatus);
                    String raw = rawText();
                    response.setText(raw);
                    Logger2.error(LogEvent.IMAP_PARSER.name(), "parse condition response error : " + raw);
                    skipEol();
                }
                return response;
            }
            default:
                // An unrecognized status word is logged and its line consumed. The exception is
                // then thrown out of readResponse to the caller, since no response object is built
                // for it.
                parseToEnd();
                Logger2.error(LogEvent.IMAP_PARSER.name(),
                        "unknown response status : " + status + " : " + rawText());
                skipEol();
                throw new ImapParseException("expect response status, but got : " + status);
        }
    }

    /**
     * Accepts either NIL, giving an empty IdResponse, or a parenthesized list of field/value
     * pairs. Field names use readStringValue and values use readNString, so a value may be NIL.
     * For example, ("name" "x" "version" NIL) adds two parameters.
     */
    private IdResponse readIdResponse() throws ImapParseException {
        expectSpaces();
        IdResponse idResponse;
        if (charMatches(peek(), '(')) {
            expectOpenParen();
            idResponse = new IdResponse();
            if (!charMatches(peek(), ')')) {
                skipSpaces();
                // The first pair is read before the loop because it needs no leading space. Each
                // later pair must be preceded by at least one space, which expectSpaces enforces.
                String field = readStringValue();
                expectSpaces();
                idResponse.addParameter(field, readNString());
                while (!charMatches(peek(), ')')) {
                    expectSpaces();
                    field = readStringValue();
                    expectSpaces();
                    idResponse.addParameter(field, readNString());
                }
            }
            expectCloseParen();
        } else {
            readNil();
            idResponse = new IdResponse();
        }
        return idResponse;
    }

    /**
     * Shared by tagged and untagged status lines. It expects at least one space after the status
     * word, an optional bracketed response code, then free text to the end of the line, which is
     * left unconsumed.
     */
    private ConditionResponse parseStatusResponse(String statusString) throws ImapParseException {
        ResponseStatus status = ResponseStatus.fromString(statusString);

        // Thrown as ImapParseException, so callers recover with their raw-text fallbacks.
        if (status == null) {
            String error = "expect OK, BAD, BYE, NO, but got : " + statusString;
            throw new ImapParseException(error);
        }

        expectSpaces();
        int ch = peek();
        ConditionResponse response = new ConditionResponse(status);
        if ((char) ch == '[') {
            // code
            readResponseCode(response);
        }
        // The space between a response code and the text is optional. "[READ-ONLY]" directly
        // followed by end of line also parses.
        if (charMatches(peek(), ' ')) {
            expectSpaces();
        }
        response.setText(readTextLine());
        return response;
    }

    /**
     * Reads "[CODE data]" and stores both the parsed ResponseCode and its data on the response.
     * Data goes into setDataList, setDataMap, setDataInt, setDataLong or setParams depending on
     * the code. Codes with no handler here, such as those falling to default, store only the code.
     * The closing bracket must follow after optional spaces, or an ImapParseException is raised.
     */
    private void readResponseCode(ConditionResponse response) throws ImapParseException {
        // Should be left bracket
        expectLeftBracket();

        skipSpaces();
        // we should have some responds code text
        String code = readAtom();
        // The atom is mapped by ResponseCode.fromString and used directly as the switch key.
        ResponseCode rCode = ResponseCode.fromString(code);
        switch (rCode) {
            case APPENDUID:
                readAppendUidCode(response);
                break;
            case BADCHARSET:
                readListCode(response);
                break;
            case CAPABILITY:
                // For example, "[CAPABILITY IMAP4rev1 IDLE]" stores [IMAP4rev1, IDLE] as the data
                // list. Reading stops once the next non-space character is "]".
                response.setDataList(readSpaceSeparatedUntil(']'));
                break;
            case COPYUID:
                readCopyUidCode(response);
                break;
            case HIGHESTMODSEQ:
                readHighestModSeqCode(response);
                break;
            case PERMANENTFLAGS:
                expectSpaces();
                response.setDataList(readFlagList());
                break;
            case UIDNEXT:
            case UIDVALIDITY:
            case UNSEEN:
                // UIDNEXT, UIDVALIDITY and UNSEEN store a single number through readNumericCode,
                // which narrows it to int.
                readNumericCode(response);
                break;
            case REFERRAL:
            case URLMECH:
            case BADURL:
            case ANNOTATE:
            case ANNOTATIONS:
            case MAXCONVERTMESSAGES:
            case MAXCONVERTPARTS:

            case NOUPDATE:

            // METADATA
            case METADATA:

            case BADEVENT:
            case MODIFIED:
            case UNKNOWN:
                // These codes keep their payload as raw text up to "]" through readTextCode, with
                // no further parsing.
                readTextCode(response);
                break;
            default:
                break;
        }
        // The code is stored after its data is read, so a failure in a data reader leaves the
        // response without a code. Such failures propagate to the caller's fallback.
        response.setResponseCode(rCode);
        skipSpaces();
        expectRightBracket();
    }

    /**
     * With no data the params stay unset. Otherwise exactly the text after the space up to, but
     * not including, "]" is stored. For example, "[MODIFIED 7,9]" stores "7,9".
     */
    private void readTextCode(ConditionResponse response) {
        String text = "";
        if (!charMatches(peek(), ']')) {
            expectSpaces();
            text = readUntil(']');
            response.setParams(text);
        }
    }

    /**
     * HIGHESTMODSEQ keeps the full long value. Unlike readNumericCode, it is not narrowed to int.
     */
    private void readHighestModSeqCode(ConditionResponse response) {
        expectSpaces();
        response.setDataLong(readNumber());
    }

    /**
     * The value is cast from long to int.
     */
    private void readNumericCode(ConditionResponse response) {
        expectSpaces();
        response.setDataInt((int) readNumber());
    }

    /**
     * The next character is peeked before spaces are skipped. So only "[BADCHARSET]" with "]"
     * right after the atom gives an empty list; " (UTF-8 US-ASCII)" gives [UTF-8, US-ASCII]. A
     * parenthesized list must hold at least one entry, because the first one is read before the
     * loop.
     */
    private void readListCode(ConditionResponse response) throws ImapParseException {
        int ch = peek();
        skipSpaces();
        List<String> data;
        if (charMatches(ch, ']')) {
            data = Collections.emptyList();
        } else {
            expectOpenParen();
            skipSpaces();
            data = new ArrayList<String>();
            data.add(readStringOrAtom());
            skipSpaces();
            while (!charMatches(peek(), ')')) {
                data.add(readStringOrAtom());
                skipSpaces();
            }
            expectCloseParen();
        }
        response.setDataList(data);
    }

    /**
     * Stores the UID validity and the appended message's UID, in that order, as decimal strings.
     * Both must be non-zero. For example, "[APPENDUID 38505 3955]" gives ["38505", "3955"].
     */
    private void readAppendUidCode(ConditionResponse response) throws ImapParseException {
        expectSpaces();
        long uidValidity = readNonZeroNumber();
        expectSpaces();
        long uid = readNonZeroNumber();
        List<String> list = new ArrayList<>(2);
        list.add(String.valueOf(uidValidity));
        list.add(String.valueOf(uid));
        response.setDataList(list);
    }

    /**
     * The data list holds just the UID validity. The data map pairs each source UID with its
     * destination UID as strings.
     */
    private void readCopyUidCode(ConditionResponse response) throws ImapParseException {
        expectSpaces();

        long uidValidity = readNonZeroNumber();
        List<String> uidValidities = new ArrayList<>(1);
        uidValidities.add(String.valueOf(uidValidity));

        expectSpaces();
        // Both sets are fully expanded into individual UIDs. A very wide range in the response
        // therefore yields a list with one entry per UID.
        List<Long> sourceSet = readUidSet();

        expectSpaces();
        List<Long> destinationSet = readUidSet();

        // The two sets must expand to the same count, or the code is rejected. For example, "1:3"
        // against "10,11" gives 3 versus 2 and throws.
        if (sourceSet.size() != destinationSet.size()) {
            String error = new StringBuilder("copy uid response")
                    .append(", source set size : ")
                    .append(sourceSet.size())
                    .append(" , not equals to target set size : ")
                    .append(destinationSet.size())
                    .toString();

            throw new ImapParseException(error);
        }


        Map<String, String> valueMap = new HashMap<>();
        int size = sourceSet.size();
        // Pairing is by position after both lists are sorted ascending. For example, source
        // "304,319:320" and destination "3956:3958" give 304→3956, 319→3957 and 320→3958.
        for (int i = 0; i < size; i++) {
            long srcUid = sourceSet.get(i);
            long dstUid = destinationSet.get(i);
            valueMap.put(String.valueOf(srcUid), String.valueOf(dstUid));
        }

        response.setDataList(uidValidities);
        response.setDataMap(valueMap);
    }

    /**
     * Expands a UID set into single UIDs. Each comma-separated range from readRange is walked from
     * key to value inclusive. For example, a range 319 to 320 adds 319 and 320, while a range
     * whose key exceeds its value adds nothing.
     */
    private List<Long> readUidSet() throws ImapParseException {
        List<Long> set = new ArrayList<>();
        Pair2<Long, Long> range = readRange();
        for (long i = range.key; i <= range.value; i++) {
            set.add(i);
        }

        while (charMatches(peek(), ',')) {
            expectComma();
            range = readRange();
            for (long i = range.key; i <= range.value; i++) {
                set.add(i);
            }
        }

        // The result is ascending regardless of the order in the response, and duplicates are
        // kept. readCopyUidCode relies on this ordering to pair its two sets.
        Collections.sort(set);
        return set;
    }

    /**
     * Each atom must be preceded by a space. Reading stops when the character after the spaces is
     * the terminator, or when the next character is not a space. With no space after the keyword
     * the list is empty.
     */
    private List<String> readSpaceSeparatedUntil(char terminator) {
        List<String> atoms = new ArrayList<String>();
        while (charMatches(peek(), ' ')) {
            expectSpaces();
            if (charMatches(peek(), terminator)) {
                return atoms;
            }
            atoms.add(readAtom());
        }

        return atoms;
    }

    private EnabledResponse readEnabledResponse() {
        // ENABLED lists capability names separated by spaces up to the CR, for example "* ENABLED
        // CONDSTORE" gives [CONDSTORE].
        List<String> capabilities = readSpaceSeparatedUntil('\r');
        EnabledResponse response = new EnabledResponse();
        response.setEnabled(capabilities);

        return response;
    }

    /**
     * The three groups must come in this fixed order: personal, other users, shared. Each is a
     * parenthesized list or NIL, and NIL gives an empty list. For example, (("" "/")) NIL NIL
     * gives one personal namespace and two empty groups.
     */
    private NamespaceResponse readNamespaceResponse() throws ImapParseException {
        NamespaceResponse response = new NamespaceResponse();

        expectSpaces();
        response.setPersonal(readNamespaceList());

        expectSpaces();
        response.setOtherUsers(readNamespaceList());

        expectSpaces();
        response.setShared(readNamespaceList());
        return response;
    }

    private List<NamespaceItem> readNamespaceList() throws ImapParseException {
        List<NamespaceItem> namespaceList = new ArrayList<>();
        if (charMatches(peek(), '(')) {
            expectOpenParen();
            skipSpaces();
            while (!charMatches(peek(), ')')) {
                NamespaceItem namespace = readNamespace();
                namespaceList.add(namespace);
                skipSpaces();
            }

            expectCloseParen();
        } else {
            readNil();
        }
        return namespaceList;
    }

    /**
     * A namespace is ("prefix" delimiter extensions...). The delimiter is a quoted string or NIL,
     * and NIL leaves it null. Extensions map a name to a list of strings; a repeated extension
     * name keeps only the last list.
     */
    private NamespaceItem readNamespace() throws ImapParseException {
        expectOpenParen();
        skipSpaces();
        String prefix = readStringValue();
        expectSpaces();

        String delimiter = null;
        if (charMatches(peek(), '"')) {
            delimiter = readQuotedString();
            // An unexpected delimiter length is only logged as a warning. The value is still
            // stored as is.
            if (delimiter.length() != 1) {
                Logger2.warn("ImapResponseParser", "namespace's delimiter length is not 1! delimiter is : " + delimiter);
            }
        } else {
            readNil();
        }

        Map<String, List<String>> extensions = new HashMap<>();
        skipSpaces();
        while (!charMatches(peek(), ')')) {
            String extensionKey = readStringValue();
            expectSpaces();
            List<String> values = readStringList();
            extensions.put(extensionKey, values);

            skipSpaces();
        }

        expectCloseParen();


        NamespaceItem namespace = new NamespaceItem();
        namespace.setPrefix(prefix);
        namespace.setDelimiter(delimiter);
        namespace.setExtensions(extensions);

        return namespace;
    }

    /**
     * The first element is read before the loop, so the parenthesized list is expected to hold at
     * least one string.
     */
    private List<String> readStringList() throws ImapParseException {
        List<String> strings = new ArrayList<>();

        expectOpenParen();
        skipSpaces();
        strings.add(readStringValue());
        skipSpaces();
        while (!charMatches(peek(), ')')) {
            strings.add(readStringValue());
            skipSpaces();
        }

        expectCloseParen();

        return strings;
    }

    /**
     * Flags are read as atoms and "()" gives an empty list. Compare readLabelList, which also
     * accepts quoted strings.
     */
    private List<String> readFlagList() {
        expectOpenParen();
        skipSpaces();
        List<String> flags = new ArrayList<>();
        if (!charMatches(peek(), ')')) {
            flags.add(readAtom());
            skipSpaces();
            while (!charMatches(peek(), ')')) {
                flags.add(readAtom());
                skipSpaces();
            }
        }
        expectCloseParen();
        return flags;
    }


    /**
     * Gmail labels may be quoted strings or atoms. For example, ("\\Inbox" Work) gives two labels,
     * and "()" gives an empty list.
     */
    private List<String> readLabelList() throws ImapParseException {
        expectOpenParen();
        skipSpaces();
        List<String> labels = new ArrayList<>();
        if (!charMatches(peek(), ')')) {
            labels.add(readStringOrAtom());
            skipSpaces();
            while (!charMatches(peek(), ')')) {
                labels.add(readStringOrAtom());
                skipSpaces();
            }
        }
        expectCloseParen();
        return labels;
    }

    /**
     * Reads non-zero numbers separated by spaces until the CR. A bad token stops parsing: the rest
     * of the line is skipped and logged, and the numbers read so far are still returned. Results
     * are stored as decimal strings.
     */
    private SearchResponse readSearchResponse() {
        SearchResponse searchResponse = new SearchResponse();
        List<String> responses = new ArrayList<>();
        try {
            skipSpaces();
            while (!charMatches(peek(), '\r')) {
                responses.add(String.valueOf(readNonZeroNumber()));
                skipSpaces();
            }
        } catch (ImapParseException e) {
            skipLine();
            Logger2.error(LogEvent.IMAP_PARSER.name(), "parse error : " + rawText());
        }

        searchResponse.setResults(responses);
        return searchResponse;
    }

    /**
     * Parses "(attributes) delimiter name", for example (\HasNoChildren) "/" INBOX.
     */
    private MailboxInfo readListResponse() throws ImapParseException {
        MailboxInfo reply = new MailboxInfo();

        reply.setAttributes(readAttributeList());

        expectSpaces();
        if (charMatches(peek(), '"')) {
            String delim = readQuotedString();
            // A quoted delimiter must be exactly one character. Otherwise the whole LIST line
            // becomes an UnknownResponse through the catch in readTypedResponse.
            if (delim.length() != 1) {
                throw new ImapParseException("expect delimiter but got : " + delim);
            }
            reply.setDelimiter(delim);
        } else {
            readNil();
            // A NIL delimiter is stored as "" rather than null. Code that reads MailboxInfo can
            // therefore test for an empty delimiter.
            reply.setDelimiter("");
        }

        expectSpaces();
        reply.setName(readStringOrAtom());

        return reply;
    }

    private List<String> readAttributeList() {
        expectOpenParen();
        List<String> flags = new ArrayList<>();
        skipSpaces();
        if (!charMatches(peek(), ')')) {
            flags.add(readAtom());
            skipSpaces();
            while (!charMatches(peek(), ')')) {
                flags.add(readAtom());
                skipSpaces();
            }
        }
        expectCloseParen();
        return flags;
    }

    private FetchResponse readFetchResponse(int num) throws ImapParseException {
        FetchResponse fetch = new FetchResponse();
        // The handler is notified with the message sequence number before any item of this FETCH
        // is parsed.
        if (fetchHandler != null) {
            fetchHandler.onExpunge(num);
        }
        fetch.setSequenceNumber(num);
        expectSpaces();
        expectOpenParen();
        skipSpaces();
        // The first item follows "(" directly. Later items are read until ")", with spaces between
        // them skipped.
        readFetchItem(fetch);
        skipSpaces();
        while (!charMatches(peek(), ')')) {
            readFetchItem(fetch);
            skipSpaces();
        }
        expectCloseParen();
        return fetch;
    }

    private void readFetchItem(final FetchResponse fetch) throws ImapParseException {
        // The item name is read together with any bracketed section and partial suffix, then
        // upper-cased before matching. For example, "body[1.2]<0>" becomes "BODY[1.2]<0>" and goes
        // to the default branch.
        String item = readBracketAtom().toUpperCase();
        switch (item) {
            case "FLAGS":
                expectSpaces();
                List<String> flags = readFlagList();
                if (fetchHandler != null) {
                    fetchHandler.onFlags(flags);
                }
                fetch.setFlags(flags);
                break;
            case "ENVELOPE":
                expectSpaces();
                Envelope envelope = readEnvelope();
                if (fetchHandler != null) {
                    fetchHandler.onEnvelope(envelope);
                }
                fetch.setEnvelope(envelope);
                break;
            case "INTERNALDATE":
                expectSpaces();
                // readDateTime returns epoch milliseconds, or 0 when the date cannot be parsed.
                // The value is stored as a decimal string.
                long date = readDateTime();
                if (fetchHandler != null) {
                    fetchHandler.onUid(date);
                }
                fetch.setInternalDate(String.valueOf(date));
                break;
            case "RFC822.HEADER":
                // Header text rfc822.header
                expectSpaces();
                // Header bytes are streamed to the handler and never stored on the FetchResponse.
                if (fetchHandler != null) {
                    readNStringTo(new LiteralHandler() {
                        @Override
                        public void handleLiteral(InputStream in, long length) {
                            fetchHandler.onStreamData(in);
                        }
                    });
                } else {
                    Logger2.warn("ImapResponseParser", "fetch RFC822.HEADER，but has no FetchResponseHandler，so just skip data. ");
                    // Without a handler the literal is read past, so the stream stays aligned for
                    // the next item.
                    skipNString();
                }
                break;
            case "RFC822.TEXT":
                // Text text rfc822.text
                expectSpaces();
                if (fetchHandler != null) {
                    readNStringTo(new LiteralHandler() {
                        @Override
                        public void handleLiteral(InputStream in, long length) {
                            fetchHandler.onHeaderStream(in);
                        }
                    });
                } else {
                    Logger2.warn("ImapResponseParser", "fetch RFC822.TEXT，but has no FetchResponseHandler，so just skip data. ");
                    skipNString();
                }
                break;
            case "RFC822.SIZE":
                expectSpaces();
                // The size is read as an unsigned number and kept as a long.
                long size = readNumber();
                if (fetchHandler != null) {
                    fetchHandler.onSize(size);
                }
                fetch.setSize(size);
                break;
            case "BODY":
                expectSpaces();
                // "BODY" without a bracket carries a body structure in the same syntax as
                // BODYSTRUCTURE, so both use readBodyStructure.
                BodyPart body = readBodyStructure();
                if (fetchHandler != null) {
                    fetchHandler.onBodyStructure(body);
                }
                fetch.setBody(body);
                break;
            case "BODYSTRUCTURE":
                expectSpaces();
                BodyPart bodyStructure = readBodyStructure();
                if (fetchHandler != null) {
                    fetchHandler.onBody(bodyStructure);
                }
                fetch.setBodyStructure(bodyStructure);
                break;
            case "UID":
                expectSpaces();
                // Read as a non-zero number, then cast to int.
                int uid = (int) readNonZeroNumber();
                if (fetchHandler != null) {
                    fetchHandler.onExists(uid);
                }
                fetch.setSection(String.valueOf(uid));
                break;
            case "X-GM-THRID":
                expectSpaces();
                String threadId = readAtom();
                if (fetchHandler != null) {
                    fetchHandler.onSection(threadId);
                }
                fetch.setInternalDate(threadId);
                break;
            case "X-GM-MSGID":
                expectSpaces();
                String gid = readAtom();
                if (fetchHandler != null) {
                    fetchHandler.onInternalDate(gid);
                }
                fetch.setHeader(gid);
                break;
            case "X-GM-LABELS":
                expectSpaces();
                List<String> labels = readLabelList();
                if (fetchHandler != null) {
                    fetchHandler.onLabels(labels);
                }
                fetch.setLabels(labels);
                break;
            case "MODSEQ":
                expectSpaces();
                // MODSEQ arrives wrapped in parentheses, for example "MODSEQ (12345)".
                expectOpenParen();
                long modSeq = readNumber();
                expectCloseParen();
                if (fetchHandler != null) {
                    fetchHandler.onModSeq(modSeq);
                }
                fetch.setModSeq(modSeq);
                break;
            default:
                // Handles "BODY[section]<origin>" items, whose content is streamed to the handler.
                if (item.startsWith("BODY[")) {
                    // The section keeps its brackets because index 4 is the "[". For example,
                    // "BODY[1.2]<0>" gives "[1.2]" and "BODY[]" gives "[]".
                    final String section = item.substring(4,
                            item.indexOf(']') + 1);
                    int offset = 0;
                    // A "<...>" suffix gives the byte offset. "<100>" gives 100. A "<0.2048>" form
                    // splits on "." into exactly two parts and uses the first, giving 0; any other
                    // shape is a parse error.
                    if (item.charAt(item.length() - 1) == '>') {
                        // BODY[2]<0> BODY[1.2.3]<0>
                        int offsetBegins = item.lastIndexOf('<');
                        if (offsetBegins != -1) {
                            String offsetString = item.substring(
                                    offsetBegins + 1, item.length() - 1);
                            try {
                                offset = Integer.parseInt(offsetString);
                            } catch (NumberFormatException e) {
                                String[] tokens = offsetString.split("\\.");
                                if (2 != tokens.length) {
                                    throw new ImapParseException(
                                            "expect number but got : "
                                                    + offsetString);
                                }
                                try {
                                    offset = Integer.parseInt(tokens[0]);
                                } catch (NumberFormatException fe) {
                                    throw new ImapParseException(
                                            "expect number but got : "
                                                    + offsetString);
                                }
                            }
                        }
                    }

                    // Copied to a final local so the anonymous handler can capture it.
                    final int finalOffset = offset;
                    // A ")" right after the item name means no content follows, and nothing is
                    // read or reported for this item.
                    if (!charMatches(peek(), ')')) {
                        expectSpaces();
                        if (fetchHandler != null) {
                            readNStringTo(new LiteralHandler() {
                                @Override
                                public void handleLiteral(InputStream stream, long size) {
                                    // The handler receives the section, the offset, the literal
                                    // length and the stream of the section's content.
                                    fetchHandler.onPartData(section, finalOffset, size, stream);
                                }

                                @Override
                                public char[] getCharBuffer() {
                                    char[] chars = {' ', ')'};
                                    return chars;
                                }
                            });
                        } else {
                            Logger2.warn("ImapResponseParser", "fetch " + item + " ，but has no " +
                                    "FetchResponseHandler，so just skip data. ");

                            skipNString();
                        }
                        // Called after the content, whether it was streamed or skipped.
                        skipNewlines();
                    }
                } else {
                    // An unknown fetch item aborts the whole FETCH. readTypedResponse turns it
                    // into an UnknownResponse, so items parsed earlier are still delivered to the
                    // handler but the FetchResponse is dropped.
                    throw new ImapParseException(
                            "fetch response, got unknown predicate : " + item);
                }
        }
    }

    /**
     * Reads the ten envelope fields in the fixed IMAP order: date, subject, from, sender,
     * reply-to, to, cc, bcc, in-reply-to and message-id. Each string field may be NIL. Extra
     * spaces are tolerated only before the closing paren.
     */
    private Envelope readEnvelope() throws ImapParseException {
        expectOpenParen();
        skipSpaces();
        String date = readNString();
        expectSpaces();
        String subject = readNString();
        expectSpaces();
        List<Address> from = readAddressList();
        expectSpaces();
        List<Address> sender = readAddressList();
        expectSpaces();
        List<Address> replyTo = readAddressList();
        expectSpaces();
        List<Address> to = readAddressList();
        expectSpaces();
        List<Address> cc = readAddressList();
        expectSpaces();
        List<Address> bcc = readAddressList();
        expectSpaces();
        String inReplyTo = readNString();
        expectSpaces();
        String messageId = readNString();
        skipSpaces();
        expectCloseParen();
        Envelope envelope = new Envelope();
        envelope.setDate(date);
        envelope.setSubject(subject);
        envelope.setFrom(from);
        envelope.setReplyTo(replyTo);
        envelope.setSender(sender);
        envelope.setTo(to);
        envelope.setCc(cc);
        envelope.setBcc(bcc);
        envelope.setInReplyTo(inReplyTo);
        envelope.setMessageId(messageId);

        return envelope;
    }

    /**
     * NIL gives an empty list. Otherwise each address is a parenthesized group of four nstrings:
     * name, route, mailbox and host, in that order.
     */
    private List<Address> readAddressList() throws ImapParseException {
        List<Address> addresses = new ArrayList<Address>();
        if (charMatches(peek(), '(')) {
            expectOpenParen();
            skipSpaces();
            while (!charMatches(peek(), ')')) {
                expectOpenParen();
                skipSpaces();

                String name = readNString();
                expectSpaces();
                String route = readNString();
                expectSpaces();
                String mailbox = readNString();
                expectSpaces();
                String host = readNString();
                skipSpaces();
                expectCloseParen();

                Address address = new Address();
                address.setName(name);
                address.setRoute(route);
                address.setMailbox(mailbox);
                address.setHost(host);
                addresses.add(address);

                skipSpaces();
            }
            expectCloseParen();
        } else {
            readNil();
        }
        return addresses;
    }

    /**
     * A new SimpleDateFormat is made on every call, so no formatter state is shared between
     * threads. The US locale keeps month abbreviations such as "Jan" parseable whatever the
     * default locale is.
     */
    private long readDateTime() {
        String str = readQuotedString();
        long time;
        try {
            DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss Z", Locale.US);
            Date d = dateFormat.parse(str);
            time = d.getTime();
        } catch (ParseException e) {
            try {
                // The mime4j date-time parser is tried as a fallback for strings that do not match
                // the dd-MMM-yyyy HH:mm:ss Z pattern.
                time = new org.apache.james.mime4j.field.datetime.parser.DateTimeParser(new java.io.StringReader(str)).parseAll().getDate().getTime();
            } catch (org.apache.james.mime4j.field.datetime.parser.ParseException dateParsingException) {
                // When both parsers fail the result is 0 and an error is logged, so the caller
                // still gets a value.
                time = 0L;
                Logger2.error(LogEvent.IMAP_PARSER.name(), "parse error, can't be parsed as a date : " + rawText());
            }
        }
        return time;
    }

    /**
     * One level of "( ... )". A nested "(" right after the opening paren means a multipart list of
     * child structures; anything else is a single part starting with its media type.
     */
    private BodyPart readBodyStructure() throws ImapParseException {
        expectOpenParen();
        skipSpaces();
        BodyPart body;
        // multi-part
        if (charMatches(peek(), '(')) {
            body = readMultipartBody();
        } else {
            // single
            body = readSingleBody();
        }
        skipSpaces();
        expectCloseParen();
        return body;
    }

    /**
     * Starts at the part's media type.
     */
    private BodyPart readSingleBody() throws ImapParseException {
        BodyPart body = new BodyPart();
        // media-type
        String type = readNString();
        expectSpaces();
        // When a parenthesized list follows the first string, the part is marked multipart, its
        // type is not set, and readQuotedStringTo reads the list as parameters followed by further
        // fields.
        if (charMatches(peek(), '(')) {
            body.setMultipart(true);
            readQuotedStringTo(body);
        } else {
            body.setMultipart(false);
            // set type string
            body.setType(type);
            // basic fields or body type
            readLiteralTo(body);
        }
        return body;
    }

    /**
     * Child structures are read while the next character is "(". The subtype follows, such as
     * "MIXED" or "ALTERNATIVE".
     */
    private BodyPart readMultipartBody() throws ImapParseException {
        BodyPart body = new BodyPart();
        body.setMultipart(true);
        // multi-part body
        body.addPart(readBodyStructure());
        skipSpaces();
        while (charMatches(peek(), '(')) {
            body.addPart(readBodyStructure());
            skipSpaces();
        }
        // media-subtype
        String subType = readStringValue();
        body.setSubtype(subType);
        int next = peek();
        // extension data
        // body extended fields parse
        int index = 0;
        // Optional extension fields are read by position until ")" or until no space follows: 0 is
        // the parameter map, 1 the disposition, 2 the language, 3 an nstring stored as the MD5
        // field. From position 4 on, each item is kept as a generic BodyExtension.
        while (charMatches(next, ' ')) {
            expectSpaces();
            if (charMatches(peek(), ')')) {
                break;
            }
            if (index < 4) {
                if (index == 0) {
                    Map<String, String> params = readParamMap();
                    body.setParams(params);
                } else if (index == 1) {
                    readDisposition(body);
                } else if (index == 2) {
                    readLanguage(body);
                } else if (index == 3) {
                    String md5 = readNString();
                    body.setMd5(md5);
                }
            } else {
                BodyExtension extension = readBodyItem();
                body.addExtension(extension);
            }
            next = peek();
            index++;
        }
        return body;
    }

    /**
     * Reads a parameter map and then positional fields: 0 disposition, 1 language, 2 an nstring
     * stored as the MD5 field. Further items become generic extensions. The loop continues while a
     * space follows the last item.
     */
    private void readQuotedStringTo(BodyPart body) throws ImapParseException {
        Map<String, String> params = readParamMap();
        body.setParams(params);

        int index = 0;
        int next = peek();
        while (charMatches(next, ' ')) {
            expectSpaces();
            if (index < 3) {
                if (index == 0) {
                    readDisposition(body);
                } else if (index == 1) {
                    readLanguage(body);
                } else if (index == 2) {
                    String detail = readNString();
                    body.setMd5(detail);
                }
            } else {
                BodyExtension extension = readBodyItem();
                body.addExtension(extension);
            }
            next = peek();
            index++;
        }
    }

    /**
     * Reads the basic fields. Then for TEXT it reads the line count; for MESSAGE/RFC822 it reads
     * the envelope, the nested body structure and the line count. Last it reads any trailing
     * extension items.
     */
    private void readLiteralTo(BodyPart body) throws ImapParseException {
        readBodyBasicFields(body);
        // text-type
        if (isTextType(body.getType())) {
            expectSpaces();
            body.setLines((int) readNumber());
        } else if (isMessageRfc822(body.getType(), body.getSubtype())) {
            try{
                // The embedded-message fields are read between startCapture and discardCapture. If
                // any of them fails to parse, replayCapture is called instead of failing the whole
                // FETCH, and parsing goes on with the extension loop. Fields already set before
                // the failure keep their values.
                startCapture();
                expectSpaces();
                body.setEnvelope(readEnvelope());
                expectSpaces();
                body.setEnclosedPart(readBodyStructure());
                expectSpaces();
                body.setLines((int) readNumber());
                discardCapture();
            }catch (ImapParseException e){
                Logger2.debug("ImapResponseParser", e, "got error when parse MESSAGE/RFC822 body part : " + e.getMessage());
                replayCapture();
            }
        }
        int next = peek();
        List<BodyExtension> extensions = new ArrayList<>();
        // All trailing items are first collected generically, whatever they contain. They are then
        // matched to the positional fields below.
        while (charMatches(next, ' ')) {
            expectSpaces();
            if (charMatches(peek(), ')')) {
                break;
            }
            BodyExtension extension = readBodyItem();
            extensions.add(extension);
            next = peek();
        }

        // Positions 0 to 3 are MD5, disposition, language and location. The first item that does
        // not fit its slot sets overlapped, and it and every later item are stored as raw
        // extensions. For example, a number at position 0 turns all items into extensions, and no
        // MD5 is set.
        boolean overlapped = false;
        for (int i = 0; i < extensions.size(); i++) {
            BodyExtension ex = extensions.get(i);
            if (!overlapped && i < 4) {
                if (i == 0) {
                    if (ex instanceof StringExtension) {
                        StringExtension strEx = (StringExtension) ex;
                        body.setMd5(strEx.getValue());
                    } else {
                        body.addExtension(ex);
                        overlapped = true;
                    }
                } else if (i == 1) {
                    if (!matchesParameters(body, ex)) {
                        body.addExtension(ex);
                        overlapped = true;
                    }
                } else if (i == 2) {
                    if (!matchesLanguages(body, ex)) {
                        body.addExtension(ex);
                        overlapped = true;
                    }
                } else if (i == 3) {
                    if (ex instanceof StringExtension) {
                        StringExtension strEx = (StringExtension) ex;
                        body.setLocation(strEx.getValue());
                    } else {
                        body.addExtension(ex);
                        overlapped = true;
                    }
                }
            } else {
                body.addExtension(ex);
            }
        }
    }

    /**
     * Checks whether an item has the shape of a disposition, and stores it if so. An empty or null
     * string counts as a match and sets nothing. ("attachment" ("filename" "a.pdf")) sets the
     * disposition to "attachment" with params {filename=a.pdf}. A non-empty string, a number, or a
     * list of another shape returns false.
     */
    private boolean matchesParameters(BodyPart body,
                                      BodyExtension extension) {
        boolean overlapped = false;
        if (extension instanceof StringExtension) {
            String location = ((StringExtension) extension).getValue();
            if (location == null || location.length() <= 0) {
                return true;
            }
        } else if (extension instanceof MultipartBody) {
            MultipartBody multipart = (MultipartBody) extension;
            if (multipart.getChildren().size() == 2) {
                BodyExtension prefix = multipart.getChildren().get(0);
                BodyExtension params = multipart.getChildren().get(1);
                if (prefix instanceof StringExtension
                        && params instanceof MultipartBody) {
                    String prefixString = ((StringExtension) prefix).getValue();
                    List<BodyExtension> keyValues = ((MultipartBody) params).getChildren();
                    Map<String, String> paramsMap = new HashMap<>();
                    // Key/value children must come in pairs, and every one must be a string. An
                    // odd count, or a single non-string child, rejects the item without touching
                    // the body.
                    if ((keyValues.size() % 2) == 0) {
                        for (int p = 0; p < keyValues.size(); p += 2) {
                            BodyExtension key = keyValues.get(p);
                            BodyExtension value = keyValues.get(p + 1);
                            if (key instanceof StringExtension
                                    && value instanceof StringExtension) {
                                String keyString = ((StringExtension) key)
                                        .getValue();
                                String valueString = ((StringExtension) value)
                                        .getValue();
                                paramsMap.put(keyString, valueString);
                            } else {
                                return overlapped;
                            }
                        }
                        // The body is changed only after every pair has been checked.
                        body.setDisposition(prefixString);
                        body.setExtensionParams(paramsMap);
                        return true;
                    }
                }
            }
        }
        return overlapped;
    }

    /**
     * A string adds one language, ignoring empty values, and counts as a match. A list counts only
     * if all its children are strings; the check runs before any is added, so a mixed list adds
     * nothing. A number is not a match.
     */
    private boolean matchesLanguages(BodyPart body,
                                     BodyExtension extension) {
        if (extension instanceof StringExtension) {
            String language = ((StringExtension) extension).getValue();
            if (!TextUtils2.isEmpty(language)) {
                body.addLanguage(language);
            }
        } else if (extension instanceof MultipartBody) {
            MultipartBody multipart = (MultipartBody) extension;
            List<String> languages = new ArrayList<>();
            for (BodyExtension e : multipart.getChildren()) {
                if (e instanceof StringExtension) {
                    String language = ((StringExtension) e).getValue();
                    languages.add(language);
                } else {
                    return false;
                }
            }
            for (String lang : languages) {
                body.addLanguage(lang);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * A disposition is either ("type" param-map) or NIL. NIL leaves the disposition and its params
     * unset.
     */
    private void readDisposition(BodyPart body) throws ImapParseException {
        if (charMatches(peek(), '(')) {
            expectOpenParen();
            skipSpaces();
            String prefix = readStringValue();
            expectSpaces();
            Map<String, String> params = readParamMap();
            skipSpaces();
            expectCloseParen();
            body.setDisposition(prefix);
            body.setExtensionParams(params);
        } else {
            readNil();
        }
    }

    /**
     * The language is either a parenthesized list of one or more strings, or a single nstring that
     * is added only when not empty.
     */
    private void readLanguage(BodyPart body) throws ImapParseException {
        if (charMatches(peek(), '(')) {
            expectOpenParen();
            skipSpaces();
            body.addLanguage(readStringValue());
            skipSpaces();
            while (!charMatches(peek(), ')')) {
                body.addLanguage(readStringValue());
                skipSpaces();
            }
            expectCloseParen();
            return;
        }
        String language = readNString();
        if (!TextUtils2.isEmpty(language)) {
            body.addLanguage(language);
        }
    }

    /**
     * The basic fields must come in this exact order, each separated by spaces: subtype, parameter
     * map, id, description, encoding and size in bytes.
     */
    private void readBodyBasicFields(BodyPart body) throws ImapParseException {
        // media-substype
        String subType = readNString();
        body.setSubtype(subType);
        expectSpaces();
        Map<String, String> params = readParamMap();
        body.setParams(params);
        expectSpaces();
        String id = readNString();
        body.setId(id);
        expectSpaces();
        String detail = readNString();
        body.setDescription(detail);
        expectSpaces();
        String encoding = readNString();
        body.setEncoding(encoding);
        expectSpaces();
        long size = readNumber();
        body.setSize(size);
    }

    /**
     * Picks the reader from the next character. "(" starts a nested list, a digit starts a number,
     * and anything else is read as an nstring. Lists recurse, so arbitrarily nested extension data
     * is kept as a tree.
     */
    private BodyExtension readBodyItem() throws ImapParseException {
        int ch = peek();
        if (charMatches(ch, '(')) {
            return readBodyList();
        }
        if (isDigit((char) ch)) {
            return readBodyNumber();
        }
        return readBodyString();
    }

    /**
     * Children are read until ")" and "()" gives an empty list.
     */
    private MultipartBody readBodyList() throws ImapParseException {
        expectOpenParen();
        skipSpaces();
        MultipartBody multipart = new MultipartBody();
        skipSpaces();
        while (!charMatches(peek(), ')')) {
            BodyExtension extension = readBodyItem();
            multipart.addChild(extension);
            skipSpaces();
        }
        expectCloseParen();
        return multipart;
    }

    private StringExtension readBodyString() throws ImapParseException {
        String string = readNString();
        StringExtension extension = new StringExtension();
        extension.setValue(string);
        return extension;
    }

    private SizeExtension readBodyNumber() {
        long number = readNumber();
        SizeExtension extension = new SizeExtension();
        extension.setSize(number);
        return extension;
    }


    private boolean isTextType(String type) {
        return "TEXT".equalsIgnoreCase(type);
    }

    private boolean isMessageRfc822(String type, String subtype) {
        return "MESSAGE".equalsIgnoreCase(type)
                && "RFC822".equalsIgnoreCase(subtype);
    }

    /**
     * NIL gives an empty map. A repeated key keeps its last value. If a pair fails to parse, the
     * input up to the next ")" is discarded and the pairs already read are kept. For example,
     * ("charset" "utf-8") gives {charset=utf-8}.
     */
    private Map<String, String> readParamMap() {
        Map<String, String> params = new HashMap<>();
        if (charMatches(peek(), '(')) {
            expectOpenParen();
            try {
                skipSpaces();
                while (!charMatches(peek(), ')')) {
                    String key = readStringValue();
                    expectSpaces();
                    String value = readNString();
                    params.put(key, value);
                    skipSpaces();
                }
                expectCloseParen();
            } catch (ImapParseException e) {
                readUntil(')');
                expectCloseParen();
            }
        } else {
            readNil();
        }
        return params;
    }

    /**
     * Parses "STATUS mailbox (KEY n KEY n ...)", for example INBOX (MESSAGES 231 UIDNEXT 44292).
     * At least one key/value pair is required, because the first is read before the loop.
     */
    private StatusResponse readStatusAttributes() throws ImapParseException {
        StatusResponse attrs = new StatusResponse();
        expectSpaces();
        String name = readStringOrAtom();
        attrs.setMailbox(name);
        expectSpaces();
        expectOpenParen();
        skipSpaces();
        String key = readAtom();
        expectSpaces();
        long value = readNumber();
        attrs.addStatusValue(key, value);
        skipSpaces();
        while (!charMatches(peek(), ')')) {
            key = readAtom();
            expectSpaces();
            value = readNumber();
            attrs.addStatusValue(key, value);
            skipSpaces();
        }
        expectCloseParen();
        return attrs;
    }

}
