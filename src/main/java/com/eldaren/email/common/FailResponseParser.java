/*
 * Maps mail-server failure responses to FailInfo using regex rules loaded from the
 * fail_response.json asset into three maps. SMTP rules are keyed by sender address, reply code and
 * command type; IMAP and POP login rules are keyed by address. The constructor of the lazily built
 * singleton loads the maps. reset clears and reloads them under the instance lock that every
 * lookup also takes, so a lookup never sees half-loaded maps. Each lookup returns the first
 * pattern that matches the whole response, or null. getLocalizedText reads a per-language text
 * asset on each call.
 */
package com.eldaren.email.common;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.service.PlatformServices;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FailResponseParser {
    /**
     * volatile lets getInstance's unlocked check see a fully built parser once it is published.
     */
    private static volatile FailResponseParser instance;

    /**
     * Sender address or "all", then reply code, then command type, then patterns in file order.
     */
    private Map<String, Map<Integer, Map<Integer, List<ErrorPattern>>>> addressErrors = new HashMap<>();
    private Map<String, List<ErrorPattern>> imapLoginErrors = new HashMap<>();
    private Map<String, List<ErrorPattern>> popLoginErrors = new HashMap<>();


    private FailResponseParser() {
        loadFailResponses();
    }

    public static FailResponseParser getInstance() {
        if (instance == null) {
            synchronized (FailResponseParser.class) {
                if (instance == null) {
                    instance = new FailResponseParser();
                }
            }
        }
        return instance;
    }

    /**
     * Does nothing until getInstance has created the parser.
     */
    public synchronized static void reset() {
        if (instance != null) {
            instance.reload();
        }
    }

    private synchronized void reload() {
        clearCaches();
        loadFailResponses();
    }

    private void clearCaches() {
        addressErrors.clear();
        imapLoginErrors.clear();
        popLoginErrors.clear();
    }

    private void loadFailResponses() {
        InputStream is = null;
        InputStreamReader reader = null;
        // Any failure, such as a missing asset, malformed JSON or an absent section whose null
        // array throws when iterated, is logged and swallowed. Sections loaded before the failure
        // stay in the maps, and later ones stay empty.
        try {
            is = openAsset("fail_response.json");
            reader = new InputStreamReader(is, "UTF-8");
            FailConfig config = new Gson().fromJson(reader, FailConfig.class);

            for(AddressCodes ac : config.smtpEntries) {
                Map<Integer, Map<Integer, List<ErrorPattern>>> codes = new HashMap<Integer, Map<Integer, List<ErrorPattern>>>();
                for(CodeEntry entry : ac.codes) {
                    Map<Integer, List<ErrorPattern>> types = new HashMap<Integer, List<ErrorPattern>>();
                    for(CommandErrors ce : entry.types) {
                        // A repeated command type, code or address replaces the earlier entry.
                        types.put(ce.commandType, Arrays.asList(ce.errors));
                    }
                    codes.put(entry.code, types);
                }
                addressErrors.put(ac.address, codes);
            }

            for(AddressErrors ae : config.imapLoginEntries) {
                imapLoginErrors.put(ae.address, Arrays.asList(ae.errors));
            }

            for(AddressErrors ae : config.popLoginEntries) {
                popLoginErrors.put(ae.address, Arrays.asList(ae.errors));
            }

        } catch (Exception ex) {
            Logger2.debug("FailResponseParser", ex.toString());
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    Logger2.debug("FailResponseParser", ex.toString());
                }
            }
            if(is != null) {
                try {
                    is.close();
                } catch(IOException ex) {
                    Logger2.debug("FailResponseParser", ex.toString());
                }
            }
        }
    }

    private InputStream openAsset(String assetName) throws IOException {
        return PlatformServices.getInstance().openAsset(assetName);
    }

    /**
     * Tries four lists in order. For sender a@x, code 550 and type 3, it checks a@x/550/3,
     * a@x/550/0, all/550/3, then all/550/0. An unmatched response is logged and gives null.
     */
    public synchronized FailInfo findErrorResponse(String senderAddress, int code, int commandType, String response) {
        if(!addressErrors.isEmpty()) {
            FailInfo fi = findInCodeMap(addressErrors.get(senderAddress), code, commandType, response);
            if(fi != null) {
                return fi;
            }

            fi = findInCodeMap(addressErrors.get("all"), code, commandType, response);
            if(fi != null) {
                return fi;
            }
        }

        Logger2.info("FailResponseParser", senderAddress + ":" + response);
        return null;
    }

    private FailInfo findInCodeMap(Map<Integer, Map<Integer, List<ErrorPattern>>> codes, int code, int commandType, String response) {
        if(codes != null) {
            Map<Integer, List<ErrorPattern>> commands = codes.get(code);
            if(commands != null) {
                FailInfo fi = matchPattern(commands.get(commandType), response);
                if(fi != null) {
                    return fi;
                }
                // Command type 0 is the catch-all list for a reply code and is tried only after
                // the exact type finds nothing.
                fi = matchPattern(commands.get(0), response);
                if(fi != null) {
                    return fi;
                }
            }
        }
        return null;
    }

    /**
     * Patterns are compiled on each call and must match the entire response; DOTALL lets "." cross
     * line breaks. A pattern that fails to compile or match is logged and skipped, and a null
     * response makes every pattern fail this way, giving null.
     */
    private FailInfo matchPattern(List<ErrorPattern> errors, String response) {
        if(errors != null) {
            FailInfo fi = null;
            for (ErrorPattern ep : errors) {
                try {
                    Pattern pattern = Pattern.compile(ep.pattern, Pattern.DOTALL);
                    Matcher m = pattern.matcher(response);
                    if (m.matches()) {
                        fi = new FailInfo(ep.errorId, ep.exceptionType);
                        break;
                    }
                } catch (Throwable ex) {
                    Logger2.error("FailResponseParser", ex.getMessage());
                }
            }
            return fi;
        }
        return null;
    }

    /**
     * Entries for this exact address are tried; an address without entries falls back to "all",
     * as in the SMTP lookup.
     */
    public synchronized FailInfo findImapLoginError(String senderAddress, String response) {
        if(!imapLoginErrors.isEmpty()) {
            // An address with its own list is matched only against that list, so a miss there does
            // not fall through to "all".
            List<ErrorPattern> errors = imapLoginErrors.containsKey(senderAddress)
                    ? imapLoginErrors.get(senderAddress) : imapLoginErrors.get("all");
            if (errors != null) {
                for (ErrorPattern ep : errors) {
                    try {
                        Pattern pattern = Pattern.compile(ep.pattern, Pattern.DOTALL);
                        Matcher m = pattern.matcher(response);
                        if (m.matches()) {
                            return new FailInfo(ep.errorId, ep.exceptionType);
                        }
                    } catch (Throwable ex) {
                        Logger2.error("FailResponseParser", ex.getMessage());
                    }
                }
            }
        }

        Logger2.debug("FailResponseParser", senderAddress + ":" + response);
        return null;
    }

    public synchronized FailInfo findPopLoginError(String senderAddress, String response) {
        if(!popLoginErrors.isEmpty()) {
            // Only the exact address is consulted; there is no "all" fallback.
            List<ErrorPattern> errors = popLoginErrors.get(senderAddress);
            if (errors != null) {
                for (ErrorPattern ep : errors) {
                    try {
                        Pattern pattern = Pattern.compile(ep.pattern, Pattern.DOTALL);
                        Matcher m = pattern.matcher(response);
                        if (m.matches()) {
                            return new FailInfo(ep.errorId, ep.exceptionType);
                        }
                    } catch (Throwable ex) {
                        Logger2.error("FailResponseParser", ex.getMessage());
                    }
                }
            }
        }

        Logger2.debug("FailResponseParser", senderAddress + ":" + response);
        return null;
    }

    /**
     * A French locale opens fail_response_text_fr.json; when that open throws
     * FileNotFoundException, the zh file is used. Returns the first entry whose id equals errorId,
     * or null if none does or any step throws, including on a null locale or errorId.
     */
    public String getLocalizedText(final String errorId, final Locale locale) {
        String text = null;
        InputStream is = null;
        InputStreamReader reader = null;
        try {
            String fileName = new StringBuilder().append("fail_response_text").append("_").append(locale.getLanguage()).append(".json").toString();
            try {
                is = openAsset(fileName);
            } catch (FileNotFoundException ex) {
                is = openAsset("fail_response_text_zh.json");
            }

            reader = new InputStreamReader(is, "UTF-8");
            TextCollection textCollection = new Gson().fromJson(reader, TextCollection.class);

            for (TextEntry te : textCollection.texts) {
                if (errorId.contentEquals(te.errorId)) {
                    text = te.text;
                    break;
                }
            }
        } catch (Exception ex) {
            Logger2.debug("FailResponseParser", ex.toString());
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    Logger2.debug("FailResponseParser", ex.toString());
                }
            }
            if(is != null) {
                try {
                    is.close();
                } catch(IOException ex) {
                    Logger2.debug("FailResponseParser", ex.toString());
                }
            }
        }

        return text;
    }

    /**
     * Gson fills these from the top-level "smtp", "imap_login" and "pop_login" arrays; a missing
     * key leaves its field null.
     */
    private class FailConfig {
        @SerializedName("smtp")
        AddressCodes[] smtpEntries;
        @SerializedName("imap_login")
        AddressErrors[] imapLoginEntries;
        @SerializedName("pop_login")
        AddressErrors[] popLoginEntries;
    }

    private class AddressCodes {
        @SerializedName("address")
        String address;
        @SerializedName("codes")
        CodeEntry[] codes;
    }

    private class AddressErrors {
        @SerializedName("address")
        String address;
        @SerializedName("errors")
        ErrorPattern[] errors;
    }

    /**
     * code is the server reply code; a command_type of 0 among its types acts as the fallback for
     * that code.
     */
    private class CodeEntry {
        @SerializedName("code")
        int code;
        @SerializedName("types")
        CommandErrors[] types;
    }

    private class CommandErrors {
        @SerializedName("command_type")
        int commandType;
        @SerializedName("errors")
        ErrorPattern[] errors;
    }

    /**
     * pattern is a java.util.regex expression that must match the entire response.
     */
    private class ErrorPattern {
        @SerializedName("error_id")
        String errorId;
        @SerializedName("exception_type")
        int exceptionType;
        @SerializedName("pattern")
        String pattern;
    }

    private class TextCollection {
        @SerializedName("textCollection")
        TextEntry[] texts;
    }

    private class TextEntry {
        @SerializedName("error_id")
        String errorId;
        @SerializedName("text")
        String text;
    }
}
