/*
 * Empty class with no fields or methods, so it carries no behavior or state.
 */
package com.eldaren.email.ui.reader.widget;

public class ConversationTemplateUtils {
}
