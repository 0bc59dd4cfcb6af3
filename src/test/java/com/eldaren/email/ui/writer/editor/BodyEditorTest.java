/*
 * Three checks on the composer's body: a numbered-list item whose text is replaced by a newline,
 * and two address insertions through ComposeBodyEditor, one read back as plain text and one as
 * HTML.
 */
package com.eldaren.email.ui.writer.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.SpannableStringBuilder;

import com.eldaren.email.mime.EmailAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The composer's body: Enter over a selection in a numbered list, and a mentioned address put in
 * at the start of the text, and its mark kept on it in the body's HTML.
 */
@RunWith(RobolectricTestRunner.class)
public class BodyEditorTest {
    @Test
    public void enterOverASelectionInANumberedListReplacesIt() {
        BodyEditText body = new BodyEditText(RuntimeEnvironment.getApplication());
        body.setText("1. apple");
        // Positions 3 to 8 of "1. apple" are exactly "apple", so the newline takes the selection's
        // place; the expected "1. \n2." requires the list to go on with a second number.
        body.getText().replace(3, 8, "\n");
        assertEquals("1. \n2.", body.getText().toString());
    }

    @Test
    public void addressInsertedAtTheStart() {
        // The cast fixes the parameter type that the null argument is matched against.
        ComposeBodyEditor editor = new ComposeBodyEditor((ComposeBodyEditor.ImageResolver) null);
        editor.setEditable(new SpannableStringBuilder("see you"));
        editor.setCursor(0);
        // With the cursor at 0 the address lands before "see you"; only the tail is checked, so
        // the address must end in its domain followed by one space and the old text.
        editor.insertAddress(new EmailAddress("bob@example.test"), false);
        assertTrue(editor.getText().toString(), editor.getText().toString().endsWith("example.test see you"));
    }

    @Test
    public void mentionTaggedWhereItStandsNotWhereItsTextFirstShows() {
        ComposeBodyEditor editor = new ComposeBodyEditor((ComposeBodyEditor.ImageResolver) null);
        editor.setEditable(new SpannableStringBuilder("ask ann@example.test and "));
        editor.setCursor(25);
        editor.insertAddress(new EmailAddress("bob@example.test"), true);
        String html = editor.getHtml();
        // The earlier address must stay as plain text in place while the mark wraps only the
        // inserted one at the cursor.
        assertTrue(html, html.contains("ask ann@example.test and ")
                && html.contains("<jade-del-contact>@example.test</jade-del-contact></a>"));
    }
}
