/*
 * Keeps numbered lists and indents consistent while the user types in a BodyEditText.
 * onTextChanged detaches the watcher, sends single-character deletions to handleDeletion and a
 * typed newline or space to handleInsertion, then reattaches it, so the whole-text replacements
 * made here do not fire it again. Both paths rebuild the text into lines with splitLines and use
 * parseNumbering, which leaves the margin, number and format of the parsed line in shared fields.
 * Flags set during an insertion (number inserted, indent carried over, ideographic indent) survive
 * until the next change, whose deletion handling reads them before onTextChanged clears them, so
 * one backspace can undo that insertion.
 */
package com.eldaren.email.ui.writer.editor;

import android.text.Editable;
import android.text.TextWatcher;

class NumberedListWatcher implements TextWatcher{
    /**
     * Cursor target for the current change; it starts at start and is overwritten by whichever
     * branch rewrites the text.
     */
    private int selectionPos;
    /**
     * Set by handleNewline when Enter added the next list number; read only by the
     * single-character deletion that follows, then cleared.
     */
    private boolean listJustInserted = false;
    /**
     * Set when Enter copied the previous line's leading spaces to the new line, so the next
     * backspace can remove the whole copied indent.
     */
    private boolean joinedPrevLine = false;
    /**
     * Run of consecutive single spaces typed outside a list margin: two spaces bring it to 2, and
     * the third space then becomes ideographicIndent. Any other change resets it to 0.
     */
    private int spaceCount = 0;
    private boolean ideographicPending = false;
    private final static String ideographicIndent = String.valueOf(new char[]{'\u3000', '\u3000'});
    private final static String spaceIndent = String.valueOf(new char[]{' ', ' ', ' '});
    private boolean spaceTyped = false;
    /**
     * Cursor position right after an automatic insertion, with the number and format index it
     * inserted; -1 when none is pending. A backspace matches only if it deletes the character just
     * before expectedPos.
     */
    private int expectedPos = -1;
    private int expectedNumber = -1;
    private int expectedFormat = -1;
    /**
     * Format codes are indexes into this array; parseNumbering returns 0 to 4 in this order, and
     * String.format with a number gives the text matchesNumber compares against.
     */
    private static final String[] numberFormats = {"%d.", "%d\u3001", "(%d)", "%d ", "%d,"};

    /**
     * Characters replaced by the current change, captured in beforeTextChanged; splitLines uses
     * them to rebuild the text as it was before a deletion.
     */
    private CharSequence beforeText;
    /**
     * Scratch state filled by splitLines: lines holds each line with its trailing newline,
     * lineIndex the line containing the change and lineStart that line's offset in the text.
     */
    String fullText = null;
    String lines[] = null;
    int lineStart = -1;
    int lineIndex = -1;
    /**
     * Margin, number and format of the line last given to parseNumbering; hasPrecedingNumbering
     * leaves them describing the line it was asked about, and the deletion, newline and space
     * branches rely on that.
     */
    private int number = -1;
    private int format = -1;
    private CharSequence prefix = null;
    private BodyEditText editText;

    public NumberedListWatcher(BodyEditText editText){
        this.editText = editText;
    }


    @Override
    public void beforeTextChanged(final CharSequence s, final int start,
            final int count, final int after) {
        // Saves the characters about to be replaced (empty for a pure insertion) before they
        // disappear from s.
        beforeText = s.subSequence(start, start + count);
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start,
            final int before, final int count) {
        // Detached while this method edits the Editable itself, since each replace() would
        // otherwise call onTextChanged again; it is reattached at the end.
        editText.removeTextChangedListener(this);
        fullText = null;
        lines = null;
        lineStart = -1;
        lineIndex = -1;
        selectionPos = start;

        // Text was deleted
        if (before > 0)
            handleDeletion(s, start, before, count);
        // Pending flags are cleared only after handleDeletion has read them, so they affect
        // exactly the one change after the insertion that set them; handleInsertion below may set
        // them again for the next change.
        listJustInserted = false;
        joinedPrevLine = false;
        ideographicPending = false;

        spaceTyped = false;
        expectedPos = -1;
        expectedNumber = -1;
        expectedFormat = -1;
        if (count > 0)
            handleInsertion(editText.getEditableText(), selectionPos, before,
                    count);

        // Only a space accepted by handleSpace's last branch extends the run; e.g. three single
        // spaces take spaceCount from 0 to 1 to 2, and the third is turned into the ideographic
        // indent.
        if (spaceTyped)
            ++spaceCount;
        else{
            spaceCount = 0;
        }
        editText.addTextChangedListener(this);
    }

    @Override
    public void afterTextChanged(final Editable s) {
    }

    private void handleDeletion(final CharSequence s, final int start, final int before,
            final int count) {
        // Works on the text as it was before the deletion, so lines still contain the removed
        // character.
        splitLines(s, start, before, count);

        // Deleted a single character
        if (before == 1 && count == 0) {
            
            // The cursor was at expectedPos and backspace removed the character at start, that is
            // expectedPos - 1, the last character of the number just inserted.
            if (listJustInserted && expectedPos == start + 1) {
                // Just inserted a numbered point and deleted the trigger
                // character: drop the new number and renumber the following lines
                selectionPos = lineStart;
                // Drops everything from lineStart up to expectedPos (margin plus the inserted
                // number, deleted character included) and keeps the text that followed the cursor.
                lines[lineIndex] = lines[lineIndex].substring(expectedPos
                        - lineStart);

                // Later items were raised by one when the number was inserted, so each line
                // showing nextNum goes back to nextNum - 1; e.g. after inserting 3, the old '4.'
                // becomes '3.' again.
                int nextNum = expectedNumber + 1;
                for (int i = lineIndex + 1; i < lines.length; ++i) {
                    final String primaryLine = stripIndent(lines[i]);
                    final String indent = leadingSpaces(lines[i]);
                    final String oldNumString = String.format(numberFormats[expectedFormat], nextNum - 1);
                    final String newNumString = String.format(numberFormats[expectedFormat], nextNum);

                    if (!matchesNumber(primaryLine, expectedFormat, nextNum)) {
                        // A line with another number ends the renumbering;
                        // lines without a number are skipped
                        for (int j = 1; j < 99; ++j)
                            if (j != nextNum && matchesNumber(primaryLine, expectedFormat, j)) {
                                editText.getEditableText().replace(
                                        0,
                                        editText.getEditableText().length(),
                                        joinLines(lines));
                                editText.setSelection(selectionPos);
                                return;
                            }
                        continue;
                    }
                    // The line starts with newNumString, checked above, so cutting that many
                    // characters keeps its text and the lower number takes its place.
                    lines[i] = indent
                            + oldNumString
                            + primaryLine.substring(newNumString.length(),
                                    primaryLine.length());
                    ++nextNum;
                }
                editText.getEditableText().replace(0,
                        editText.getEditableText().length(), joinLines(lines));

                editText.setSelection(selectionPos);
            } else if (joinedPrevLine && expectedPos == start + 1) {
                // Deleted right after the indent was carried to a new line:
                // remove the rest of that indent

                final int previousLineStart = findLineStart(s, start);
                // s is already the text after the deletion, so this range runs from the line's
                // start to the deleted position and removes the rest of the carried indent.
                editText.getEditableText().delete(previousLineStart, start);
                // The cursor position for setSelection() call later
                selectionPos = previousLineStart;
                editText.setSelection(selectionPos);
            } else if (ideographicPending && start > 0
                    && beforeText.length() == 1
                    && beforeText.charAt(0) == '\u3000'
                    && s.charAt(start - 1) == '\u3000') {
                editText.getEditableText().replace(start - 1, start,
                        spaceIndent);
                selectionPos = start + 2;
                editText.setSelection(selectionPos);
            } else if (hasPrecedingNumbering(lines, lineIndex)) {
                // The deleted character lies inside the number itself, between the end of the
                // margin and the end of the formatted number; e.g. for '  2. x' at lineStart 0
                // that is offsets 2 and 3.
                if (start >= lineStart + prefix.length()
                        && start < lineStart + prefix.length()
                                + String.format(numberFormats[format], number).length()) {
                    // Deleted from the numbering, re-number all the lines
                    final String primaryLine = lines[lineIndex];
                    final String oldNumString = String.format(numberFormats[format], number);
                    final String leadingSpaces = String.valueOf(prefix);
                    // Removes the whole number, not only the deleted character, keeping the margin
                    // and the text after it; e.g. '2. x' becomes ' x'.
                    lines[lineIndex] = leadingSpaces + primaryLine.substring(oldNumString.length() + prefix.length());
                    // Items after this one move down by one: each line showing nextNum becomes
                    // nextNum - 1.
                    int nextNum = number + 1;
                    for (int i = lineIndex + 1; i < lines.length; ++i) {
                        final String line = stripIndent(lines[i]);
                        final String indent = leadingSpaces(lines[i]);
                        final String oldNumString2 = String.format(numberFormats[format], nextNum - 1);
                        final String newNumString2 = String.format(numberFormats[format], nextNum);
                        if (!matchesNumber(line, format, nextNum)) {
                            // A line with another number ends the renumbering;
                            // lines without a number are skipped
                            for (int j = 1; j < 99; ++j)
                                if (j != nextNum && matchesNumber(line, format, j)) {
                                    editText.getEditableText().replace(0,
                                            editText.getEditableText().length(),
                                            joinLines(lines));
                                    // The cursor goes to the end of the margin of the line that
                                    // lost its number.
                                    selectionPos = lineStart + prefix.length();
                                    editText.setSelection(selectionPos);
                                    return;
                                }
                            continue;
                        }
                        lines[i] = indent + oldNumString2
                                + line.substring(newNumString2.length(), line.length());
                        ++nextNum;
                    }
                    editText.getEditableText().replace(0,
                            editText.getEditableText().length(), joinLines(lines));
                    selectionPos = lineStart + prefix.length();
                    editText.setSelection(selectionPos);
                } else if (start >= lineStart && start < lineStart + prefix.length()) {
                    // Deleted from the margin space:
                    // apply the shorter margin to the whole numbered list
                    final String il = prefix.subSequence(0, start - lineStart).toString()
                            + prefix.subSequence(start - lineStart + 1, prefix.length());

                    // il is the margin minus the deleted character; e.g. deleting one of four
                    // margin spaces leaves three. Walking up from this line, each line carrying
                    // the expected lower number gets il in place of its own margin.
                    int nextNum = number;
                    loop: for (int i = lineIndex; i >= 0; --i) {
                        final String line = stripIndent(lines[i]);
                        if (matchesNumber(line, format, nextNum)) {
                            lines[i] = il + line;
                            --nextNum;
                        } else {
                            // A line with another number ends the list;
                            // lines without a number are skipped
                            for (int j = 1; j < 99; ++j)
                                if (j != nextNum && matchesNumber(line, format, j)) {
                                    break loop;
                                }
                        }
                    }
                    // The same margin is then applied downward, expecting number + 1, number + 2
                    // and so on.
                    nextNum = number + 1;
                    loop: for (int i = lineIndex + 1; i < lines.length; ++i) {
                        final String line = stripIndent(lines[i]);
                        if (matchesNumber(line, format, nextNum)) {
                            lines[i] = il + line;
                            ++nextNum;
                        } else {
                            // A line with another number ends the list;
                            // lines without a number are skipped
                            for (int j = 1; j < 99; ++j)
                                if (j != nextNum && matchesNumber(line, format, j)) {
                                    break loop;
                                }
                        }
                    }
                    // lines already carry the shortened margins, so summing their lengths gives
                    // this line's new offset, and the cursor sits where the deleted character was.
                    selectionPos = start - lineStart;
                    for (int i = 0; i < lineIndex; ++i) {
                        selectionPos += lines[i].length();
                    }
                    editText.getEditableText().replace(0,
                            editText.getEditableText().length(), joinLines(lines));
                    editText.setSelection(selectionPos);
                }
            }
        }
    }

    private void splitLines(final CharSequence s, final int start, final int before,
            final int count) {
        // Current text before start, the replaced text, then the text after the inserted
        // characters. For a deletion this is the old text; handleNewline passes count 1 with empty
        // beforeText so the typed newline is left out, and handleSpace passes 0 so the space
        // stays.
        fullText = s.subSequence(0, start).toString()
                + beforeText
                + s.subSequence(start + count, s.length());
        // Mark the start of every line so that split() keeps empty lines
        fullText = fullText.replace(String.valueOf('\n'), String.valueOf(new char[]{'\n', '\u8002'}));
        // Without the marker split() would drop a trailing empty line; e.g. "a" plus a newline
        // splits into "a" and the marker, which becomes "a" and an empty line after the marker is
        // stripped.
        lines = fullText.split(Character.toString('\n'));
        for(int i = 0; i < lines.length; i++){
            if(lines[i].length() > 0 && lines[i].charAt(0) == '\u8002')
                lines[i] = lines[i].substring(1, lines[i].length());
        }
        lineStart = 0;
        lineIndex = -1;
        // Newlines go back on every line but the last, so joinLines restores the text exactly and
        // line lengths add up to offsets.
        for (int i = 0; i < lines.length - 1; ++i) {
            lines[i] += Character.toString('\n');
        }
        for (int i = 0; i < lines.length; ++i) {
            // lineIndex is the line whose range from lineStart up to lineStart + length contains
            // start; lineStart stops at that line's offset.
            if (start >= lineStart && start < lineStart + lines[i].length()) {
                lineIndex = i;
                break;
            }

            // A position at or past the end of the last line's range, such as on an empty last
            // line, is assigned to the last line.
            if (i == lines.length - 1 && start >= s.length() - 1) {
                lineIndex = lines.length - 1;
                break;
            }
            lineStart += lines[i].length();
        }
    }

    private String joinLines(final String[] lines) {
        final StringBuilder b = new StringBuilder();
        for (final String line : lines)
            b.append(line);
        return b.toString();
    }

    private void handleInsertion(final CharSequence s, final int start, final int before,
            final int count) {
        // Only a single typed newline or space is handled; pasted text and other characters pass
        // through unchanged.
        if (count == 1 && s.charAt(start) == '\n') {
            // When a newline is inserted, rebuild the entire list
            handleNewline(start, before, count);
        } else if (count == 1 && s.charAt(start) == ' ') {
            handleSpace(start, before, count);
        }
    }

    private void handleNewline(final int start, final int before, final int count) {
        // Split the current line at the cursor. If it belongs to a numbered list,
        // start the new line with the next number and renumber the following lines;
        // otherwise carry the leading spaces over to the new line.

        final Editable e = editText.getEditableText();
        // Lines are rebuilt from the current text without the newline just typed; it is put
        // back below by splitting at start.
        beforeText = "";
        // count 1 with empty beforeText leaves the typed newline out of lines, so the split below
        // puts it back.
        splitLines(e, start, before, count);

        // The current line is cut at the cursor: the part before it ends with the new newline, and
        // the rest, which keeps the old line's own newline, becomes the next line.
        final String[] newLines = new String[lines.length + 1];
        System.arraycopy(lines, 0, newLines, 0, lineIndex);
        newLines[lineIndex] = lines[lineIndex].substring(0, start - lineStart) + Character.toString('\n');
        newLines[lineIndex + 1] = lines[lineIndex].substring(start - lineStart);
        System.arraycopy(lines, lineIndex + 1, newLines, lineIndex + 2, lines.length - (lineIndex + 1));

        // Tests the part before the cursor, so Enter at the end of '1. a' continues the list; the
        // prefix, number and format it parses describe that part.
        if (hasPrecedingNumbering(newLines, lineIndex)) {
            // The new line gets the same margin and number + 1; e.g. after '1. a' it begins with
            // '2.'.
            newLines[lineIndex + 1] = prefix + String.format(numberFormats[format], number + 1) + newLines[lineIndex + 1];
            // Later items were numbered number + 1, number + 2 and so on; each one found is raised
            // by one (old '2.' becomes '3.') while the scan matches the old value nextNum - 1.
            int nextNum = number + 2;
            loop: for (int i = lineIndex + 2; i < newLines.length; ++i) {
                final String line = stripIndent(newLines[i]);
                final String indent = leadingSpaces(newLines[i]);
                final String oldNumString2 = String.format(numberFormats[format], nextNum - 1);
                final String newNumString2 = String.format(numberFormats[format], nextNum);
                if (!matchesNumber(line, format, nextNum - 1)) {
                    // A line with another number ends the renumbering;
                    // lines without a number are skipped
                    for (int j = 1; j < 99; ++j)
                        if (j != nextNum - 1 && matchesNumber(line, format, j)) {
                            break loop;
                        }
                    continue;
                }
                newLines[i] = indent
                        + newNumString2
                        + line.substring(oldNumString2.length(),
                                line.length());
                ++nextNum;
            }
            editText.getEditableText().replace(0,
                    editText.getEditableText().length(), joinLines(newLines));

            // Offset of the new line plus margin and number puts the cursor right after the
            // inserted number; e.g. for '1. a' plus a newline at offset 0, that is 5 + 0 + 2 = 7.
            selectionPos = lineStart + newLines[lineIndex].length() + prefix.length()
                    + String.format(numberFormats[format], number + 1).length();

            editText.setSelection(selectionPos);
            // Lets the next backspace at expectedPos - 1 remove this number and undo the
            // renumbering in handleDeletion.
            listJustInserted = true;
            expectedPos = selectionPos;
            expectedNumber = number + 1;
            expectedFormat = format;
        } else {
            // Just preserve the leading whitespace
            final String indent = leadingSpaces(newLines[lineIndex]);
            if (indent.length() > 0) {

                newLines[lineIndex + 1] = indent + newLines[lineIndex + 1];
                editText.getEditableText().replace(0,
                        editText.getEditableText().length(), joinLines(newLines));
                
                // The cursor lands after the copied indent, and joinedPrevLine lets the next
                // backspace delete the rest of it.
                selectionPos = lineStart + newLines[lineIndex].length() + indent.length();
                
                editText.setSelection(selectionPos);
    
                joinedPrevLine = true;
                expectedPos = selectionPos;
            }
        }
    }

    private void handleSpace(final int start, final int before, final int count) {
        final Editable s = editText.getEditableText();

        // A space typed in the margin of a numbered line widens the margin of the
        // whole list. Otherwise, the third space in a row becomes an ideographic indent.

        beforeText = "";
        // count 0 keeps the typed space in lines, so the parsed margin of the current line already
        // includes it.
        splitLines(s, start, before, 0);

        // A space typed inside the margin of a list item: the widened margin, prefix, is applied
        // to every item of that list.
        if (hasPrecedingNumbering(lines, lineIndex) 
                && start >= lineStart && start < lineStart + prefix.length()) {

            int nextNum = number;

            // Walks up through items number, number - 1 and so on, then down from number + 1;
            // unnumbered lines keep their text, and a line with another number stops that
            // direction.
            loop: for (int i = lineIndex; i >= 0; --i) {
                final String line = stripIndent(lines[i]);
                if (matchesNumber(line, format, nextNum)) {
                    lines[i] = prefix + line;
                    --nextNum;
                } else {
                    // A line with another number ends the list;
                    // lines without a number are skipped
                    for (int j = 1; j < 99; ++j)
                        if (j != nextNum && matchesNumber(line, format, j)) {
                            break loop;
                        }
                }
            }
            nextNum = number + 1;
            loop: for (int i = lineIndex + 1; i < lines.length; ++i) {
                final String line = stripIndent(lines[i]);
                if (matchesNumber(line, format, nextNum)) {
                    lines[i] = prefix + line;
                    ++nextNum;
                } else {
                    // A line with another number ends the list;
                    // lines without a number are skipped
                    for (int j = 1; j < 99; ++j)
                        if (j != nextNum && matchesNumber(line, format, j)) {
                            break loop;
                        }
                }
            }

            // The +1 puts the cursor after the typed space; earlier lines already carry the new
            // margin, so their summed lengths give the right offset.
            selectionPos = start - lineStart + 1;
            for (int i = 0; i < lineIndex; ++i) {
                selectionPos += lines[i].length();
            }
            editText.getEditableText().replace(0,
                    editText.getEditableText().length(), joinLines(lines));
            editText.setSelection(selectionPos);
        } else if (spaceCount == 2 && start > 1 && s.charAt(start - 1) == ' '
                && s.charAt(start - 2) == ' ') {
            // Third space in a row: it and the two before it, start - 2 to start, become the
            // two-character ideographicIndent, so the cursor at start sits right after them.
            editText.getEditableText().replace(start - 2, start + 1,
                    ideographicIndent);
            editText.setSelection(start);
            ideographicPending = true;
            spaceCount = 0;
        } else if (spaceCount < 2) {
            // Counts this space toward the run; onTextChanged raises spaceCount only when this is
            // set and resets it otherwise.
            spaceTyped = true;
        }
    }

    /**
     * Scans back from startPos to just after the nearest newline, or to 0; a startPos right after
     * a newline is returned unchanged.
     */
    private int findLineStart(final CharSequence s, final int startPos) {
        int lineStart = startPos;
        while (lineStart > 0 && s.charAt(lineStart - 1) != '\n')
            lineStart--;
        return lineStart;
    }

    // Parses a list number from 1 to 99 in one of numberFormats after optional
    // leading spaces, followed by more text; sets prefix, number and format.
    private boolean parseNumbering(final CharSequence s, final int start, final int end) {
        // Results go to the shared fields: format stays -1 whenever false is returned, while
        // prefix may already be set.
        prefix = null;
        number = 0;
        format = -1;
        boolean charDetected = false;
        boolean periodSeen = false;
        boolean parenStarted = false;
        for (int i = start; i < end; ++i) {
            final char c = s.charAt(i);
            if (isSpace(c) && !charDetected) {
                continue;
            } else {
                charDetected = true;
            }
            // Digits accumulate the number; a digit after the period rejects the line, so '1.5' is
            // not a list item.
            if (c <= '9' && c >= '0') {
                if (periodSeen)
                    return false;
                number *= 10;
                number += c - '0';
            } else {
                // Format 0 needs one more character of any kind after the period; a line ending
                // right at '1.' falls through to false.
                if (periodSeen) {
                    if (number >= 1 && number <= 99) {
                        format = 0;
                        return true;
                    }
                    return false;
                }
                if (c == '(') {
                    // only allowed as the first character after the margin
                    if (prefix != null)
                        return false;
                    parenStarted = true;
                } else if (c == ')') {
                    if (parenStarted && number >= 1 && number <= 99)
                        // pattern detected
                        format = 2;
                    // A ')' without a preceding '(' or with a number outside 1 to 99 fails, since
                    // format is still -1.
                    return format != -1;
                } else if (c == '.') {
                    if (parenStarted)
                        return false;
                    periodSeen = true;    
                } else if (c == '\u3001') {
                    if (parenStarted)
                        return false;
                    
                    if (number >= 1 && number <= 99) {
                        format = 1;
                        return true;
                    } else {
                        return false;
                    }
                } else if (c == ',') {
                    if (parenStarted)
                        return false;
                    
                    if (number >= 1 && number <= 99) {
                        format = 4;
                        return true;
                    } else {
                        return false;
                    }
                } else if (c == ' ') {
                    if (parenStarted)
                        return false;

                    // A number followed by a space is format 3; e.g. '3 apples' parses as item 3.
                    if (number >= 1 && number <= 99) {
                        format = 3;
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            // E.g. '  2. x' gives a prefix of two spaces and '2. x' an empty prefix.
            if (charDetected && prefix == null)
                // the margin ends at the first non-space character
                prefix = s.subSequence(start, i);
        }

        // Reaching the end means no terminator followed the digits, e.g. '12' or '(3'.
        return false;
    }

    private boolean isNumbered(final CharSequence line) {
        return parseNumbering(line, 0, line.length());
    }

    // True if the line is numbered and the numbers before it count down to 1
    private boolean hasPrecedingNumbering(final String[] lines, int lineIndex) {
        // Parses the line first, which sets number, format and prefix for the caller; the walk
        // below only compares stripped lines.
        if (lineIndex >= lines.length || !isNumbered(lines[lineIndex]))
            return false;
        // Counts down from this line's number: each earlier line showing the expected number
        // lowers it, and reaching 1 confirms the list; e.g. '1. a', 'text', '2. b' is a list for
        // the third line, while '2. b' alone is not.
        int nextNum = number;
        for (int i = lineIndex; i >= 0; --i) {
            final String primaryLine = stripIndent(lines[i]);
            if (!matchesNumber(primaryLine, format, nextNum)) {
                // A line with another number breaks the list;
                // lines without a number are skipped
                for (int j = 1; j < 99; ++j)
                    if (j != nextNum && matchesNumber(primaryLine, format, j)) {
                        return false;
                    }
                continue;
            }

            if (nextNum == 1)
                return true;
            --nextNum;
        }
        // The top of the text was reached before number 1.
        return false;
    }

    /**
     * Compares the start of an already stripped line with the formatted number; for format 0 a
     * digit right after the period rejects it, so '1.5' does not match 1.
     */
    private boolean matchesNumber(final String line, final int fmt, final int num) {
        final String numStr = String.format(numberFormats[fmt], num);
        if (line.startsWith(numStr)) {
            if (fmt == 0) {
                if (line.length() > numStr.length()) {
                    final char next = line.charAt(numStr.length());
                    return next < '0' || next > '9';
                }
                return true;
            } else {
                return true;
            }
        }
        return false;
    }

    private boolean isSpace(final char c) {
        return c == ' ' || c == '\u3000';
    }

    private String stripIndent(final String line) {
        int ind = 0;
        while (ind < line.length() && isSpace(line.charAt(ind)))
            ++ind;
        return line.substring(ind);
    }

    /**
     * Returns exactly the run stripIndent removes, so leadingSpaces(x) + stripIndent(x) equals x.
     */
    private String leadingSpaces(final String line) {
        int ind = 0;
        while (ind < line.length() && isSpace(line.charAt(ind)))
            ++ind;
        return ind == 0 ? "" : line.substring(0, ind);
    }

}
