/*
 * Walks a WBXML search response from the top down, with one private method for each level of
 * nesting. parse checks the root, parseResponse finds stores, parseStore reads status, range and
 * the entries block, parseResultEntries finds entries, and parseGalItem and parsePicture fill the
 * model objects. Each level loops on seekTag with its own element tag and skips any child it does
 * not recognise, so unexpected tags are ignored rather than causing a failure. All output goes
 * into the single SearchGalResult created in parse.
 */
package com.eldaren.email.exchange.eas.searchgal;

import com.eldaren.email.exchange.eas.EasParser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a search response into a SearchGalResult. parse closes the input whether it returns or
 * throws.
 */
public class SearchGalParser extends EasParser {

    public SearchGalParser(InputStream in) {
        super(in);
    }

    public SearchGalResult parse() throws IOException {
        try {
            // Any root tag other than 965 ends parsing with an IOException, and the finally block
            // still closes the input.
            if(this.seekTag(0) != 965) {
                throw new IOException();
            } else {
                SearchGalResult result = new SearchGalResult();

                // Several 973 blocks may appear. Each one feeds the same result, so items from all
                // of them end up in one list.
                while(this.seekTag(0) != 3) {
                    if(this.tagCode == 972) {
                        this.checkStatus(this.readInt());
                    } else if(this.tagCode == 973) {
                        this.parseResponse(result);
                    } else {
                        this.skipElement();
                    }
                }

                return result;
            }
        } finally {
            this.closeInput();
        }
    }

    private void parseResponse(SearchGalResult resultSink) {
        while(this.seekTag(973) != 3) {
            if(this.tagCode == 967) {
                this.parseStore(resultSink);
            } else {
                this.skipElement();
            }
        }

    }

    private void parseStore(SearchGalResult resultSink) {
        while(this.seekTag(967) != 3) {
            if(this.tagCode == 972) {
                this.checkStatus(this.readInt());
            } else if(this.tagCode == 976) {
                // Tag 976 is stored as the result status without the success check that 972 gets,
                // so a caller sees its value only through getStatus.
                resultSink.setStatus(this.readInt());
            }  else if(this.tagCode == 974) {
                this.parseResultEntries(resultSink);
            } else if(this.tagCode == 971) {
                // A value such as "0-19" becomes the range 0 to 19. A value with no dash fails at
                // range[1], and a non-numeric part makes Integer.parseInt throw.
                String[] range = this.readString().split("-");
                resultSink.setRange(Integer.parseInt(range[0]), Integer.parseInt(range[1]));
            } else {
                this.skipElement();
            }
        }

    }

    private void parseResultEntries(SearchGalResult resultSink) {
        while(this.seekTag(974) != 3) {
            if(this.tagCode == 975) {
                this.parseGalItem(resultSink);
            } else {
                this.skipElement();
            }
        }

    }

    private void parseGalItem(SearchGalResult resultSink) {
        GalItem item = new GalItem();
        while(this.seekTag(975) != 3) {
            if(this.tagCode == 1029) {
                item.setDisplayName(this.readString());
            } else if(this.tagCode == 1030) {
                item.setPhone(this.readString());
            } else if(this.tagCode == 1031) {
                item.setOffice(this.readString());
            } else if(this.tagCode == 1032) {
                item.setTitle(this.readString());
            } else if(this.tagCode == 1033) {
                item.setCompany(this.readString());
            } else if(this.tagCode == 1034) {
                item.setAlias(this.readString());
            } else if(this.tagCode == 1035) {
                item.setFirstName(this.readString());
            } else if(this.tagCode == 1036) {
                item.setLastName(this.readString());
            } else if(this.tagCode == 1037) {
                item.setHomePhone(this.readString());
            } else if(this.tagCode == 1038) {
                item.setMobilePhone(this.readString());
            } else if(this.tagCode == 1039) {
                item.setEmailAddress(this.readString());
            } else if(this.tagCode == 1040)  {
                item.setPicture(this.parsePicture());
            } else {
                this.skipElement();
            }
        }

        // The item is added only after its whole element has been read, and it is added even if no
        // known child was found, so each 975 element yields exactly one entry.
        resultSink.addItem(item);
    }

    private SearchGalPicture parsePicture() {
        SearchGalPicture pic = new SearchGalPicture();
        while(this.seekTag(1040) != 3) {
            if(this.tagCode == 1041) {
                pic.setStatus(this.readInt());
            } else if(this.tagCode == 1042) {
                // If 1042 appears more than once, only the last opaque payload is kept.
                pic.setData(this.getOpaqueBytes());
            } else {
                this.skipElement();
            }
        }
        return pic;
    }

    // Status 1 means success; anything else is handed to the status check.
    private void checkStatus(int status) {
        if(status != 1) {
            this.checkCommandStatus(status);
        }

    }
}
