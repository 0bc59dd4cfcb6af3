/*
 * Token kinds; the first seven follow allPattern's group order, which Lexer.addToken indexes by
 * position.
 */
package com.eldaren.email.rule.parser;

enum TokenType {
    BOOLEAN,
    DOUBLE,
    INTEGER,
    STRING,
    LEFT,
    RIGHT,
    IDENTIFIER,
    EOF,
}
