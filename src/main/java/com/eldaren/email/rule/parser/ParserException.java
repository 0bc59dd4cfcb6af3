/*
 * Checked error raised by Lexer, Token and RuleParser for malformed rule text.
 */
package com.eldaren.email.rule.parser;

public class ParserException extends Exception {
    public ParserException(String message) {
        super(message);
    }
}
