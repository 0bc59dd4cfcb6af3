/*
 * Parses iCalendar text into a ServerAccount tree. Properties of the outer calendar set fields on
 * it, each component at depth 2 becomes a Folder, and each depth-3 component becomes a sub-folder
 * of it. parse first unfolds continuation lines, then walks StreamTokenizer tokens. handleToken
 * tracks BEGIN/END depth and starts property (Mailbox) and parameter (Property) objects based on
 * the previous token type. readProperty collects the rest of a line after ':' as the value and
 * files it by depth. The current object at each level is held in fields that these methods share.
 */
package com.eldaren.email.contact;

import com.eldaren.email.log.Logger2;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;

public class IcsParser {
    private ServerAccount calendar;
    private Folder component;
    private Folder subComponent;
    private Mailbox property;
    private Property parameter;
    private InputStream input;
    /**
     * 0 outside any component, 1 inside the outer calendar, 2 inside a component, and 3 inside a
     * nested one.
     */
    private int depth = 0;

    public IcsParser(InputStream input) {
        this.input = input;
        calendar = new ServerAccount();
    }

    public ServerAccount parse() {
        try {
            input = unfoldLines(input);
            InputStreamReader r = new InputStreamReader(input);
            StreamTokenizer st = new StreamTokenizer(r);

            st.resetSyntax();
            // Every character from space upward is a word character, so a word can contain spaces.
            // Control codes 0 to 20 are whitespace, which makes CR and LF come back as TT_EOL once
            // eolIsSignificant is on.
            st.wordChars(' ', 255);
            st.whitespaceChars(0, 20);
            // ':', ';', '=' and tab then come back as single-character tokens, and '"' delimits
            // quoted strings whose text lands in sval.
            st.ordinaryChar(':');
            st.ordinaryChar(';');
            st.ordinaryChar('=');
            st.ordinaryChar('\t');
            st.eolIsSignificant(true);
            st.whitespaceChars(0, 0);
            st.quoteChar('\"');

            // -1 matches no token type, so the first word is taken neither as a property name nor
            // as a parameter.
            int prev = -1;
            int ttype = st.nextToken();
            StringBuilder sb = new StringBuilder();

            while (ttype != StreamTokenizer.TT_EOF) {
                if (ttype == StreamTokenizer.TT_WORD) {
                    // either a property or a value
                    handleToken(st.sval, st, prev);
                } else if (ttype == StreamTokenizer.TT_EOL) {
                    // new line = reset SB
                    sb.delete(0, sb.length());
                } else if (ttype == ':') {
                    // continue with the token that ended the property value
                    ttype = readProperty(st, sb);
                    // continue skips the prev update. The EOL returned by readProperty is handled
                    // on the next pass, where it clears sb and becomes prev, so the next line's
                    // first word starts a new property.
                    continue;
                } else if (ttype == '"') {
                    // A quoted string after '=' becomes a parameter value, as in CN="A B".
                    handleToken(st.sval, st, prev);
                }

                prev = ttype;
                ttype = st.nextToken();
            }
        } catch (IOException e) {
            // On a read failure the partly built calendar is still returned.
            Logger2.d("IcsParser", "IOException in parse");
        }
        return calendar;
    }

    /**
     * Gathers every token up to end of line into sb, restoring delimiters and quotes, so for
     * "ATTENDEE;ROLE=CHAIR:mailto:x" the value is "mailto:x". At depth 1 only METHOD, PRODID,
     * CALSCALE and VERSION are kept, as calendar fields. Properties at deeper levels are added to
     * the current Folder. The method returns the EOL or EOF token that stopped the loop, so parse
     * can act on it.
     */
    private int readProperty(StreamTokenizer st, StringBuilder sb) throws IOException {
        int token = st.nextToken();
        while (token != StreamTokenizer.TT_EOL && token != StreamTokenizer.TT_EOF) {
            if (token == ':') {
                sb.append(":");
            } else if (token == '\t') {
                sb.append("\t");
            } else if (token == '=') {
                sb.append("=");
            } else if (token == ';') {
                sb.append(";");
            } else if (token == '"') {
                sb.append("\"").append(st.sval).append("\"");
            } else if (token == StreamTokenizer.TT_WORD) {
                sb.append(st.sval);
            } else if (token == StreamTokenizer.TT_NUMBER) {
                sb.append(String.valueOf(st.nval));
            }

            token = st.nextToken();
        }

        property.setId(sb.toString());
        if (depth == 1) {
            if (property.getName().equalsIgnoreCase("METHOD")) {
                calendar.setName(property.getId());
            } else if (property.getName().equalsIgnoreCase("PRODID")) {
                calendar.setAddress(property.getId());
            } else if (property.getName().equalsIgnoreCase("CALSCALE")) {
                calendar.setProtocol(property.getId());
            } else if (property.getName().equalsIgnoreCase("VERSION")) {
                calendar.setServer(property.getId());
            }
        } else if (depth == 2) {
            component.addMailbox(property);
        } else if (depth == 3) {
            subComponent.addMailbox(property);
        }
        return token;
    }

    /**
     * BEGIN and END consume their own ':' and value tokens here, so readProperty never runs for
     * those lines. The value after BEGIN names the new Folder.
     */
    private void handleToken(String token, StreamTokenizer st, int prev) throws IOException {
        if (token.equalsIgnoreCase("BEGIN")) {
            depth++;
            st.nextToken(); // read the :
            st.nextToken(); // read the value
            if (depth == 2) {
                component = new Folder();
                component.setName(st.sval);
            } else if (depth == 3) {
                subComponent = new Folder();
                subComponent.setName(st.sval);
            }
        } else if (token.equalsIgnoreCase("END")) {
            if (depth == 2) {
                // END attaches the finished component to its parent before depth drops.
                calendar.addFolder(component);
            } else if (depth == 3) {
                component.addSubFolder(subComponent);
            }
            depth--;
            st.nextToken(); // read the :
            st.nextToken(); // read the value
        } else {
            // For any other word, the previous token decides its role: after EOL it is a property
            // name, after ';' a parameter key, and after '=' that parameter's value, which is then
            // added to the current property.
            if (prev == StreamTokenizer.TT_EOL) {
                property = new Mailbox();
                property.setName(token);
            }

            if (prev == ';') {
                parameter = new Property();
                parameter.setKey(token);
            }

            if (prev == '=') {
                parameter.setValue(token);
                property.addProperty(parameter);
            }
        }
    }

    private InputStream unfoldLines(InputStream in) throws IOException {
        String icsFile = IOUtils.toString(in, "utf-8");
        // Removes each CRLF followed by a space or tab, which joins folded iCalendar lines. The
        // whole input is read into memory as UTF-8 first.
        icsFile = icsFile.replaceAll("\\r\\n(\\t| )", "");

        // create an old fashioned stream from the filtered data
        return new ByteArrayInputStream(icsFile.getBytes("utf-8"));
    }

}
