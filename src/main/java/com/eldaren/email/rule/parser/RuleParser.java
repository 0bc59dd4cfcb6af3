/*
 * Parses prefix rule expressions such as (and (= 1 size) (or (= true flagged))) into Rule trees by
 * recursive descent over the Lexer. parse reads an opening parenthesis and an operator identifier,
 * then hands the rest of that form, including its closing parenthesis, to the Parser registered
 * for the operator. Tree operators collect nested forms recursively, and = takes one literal value
 * and one identifier. Any deviation raises ParserException with an empty message.
 */
package com.eldaren.email.rule.parser;

import com.eldaren.email.rule.AndTreeRule;
import com.eldaren.email.rule.EqualRule;
import com.eldaren.email.rule.OrTreeRule;
import com.eldaren.email.rule.Rule;
import com.eldaren.email.rule.TreeRule;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

public class RuleParser {

    /**
     * Keys are matched exactly, so operators are case-sensitive and AND is rejected.
     */
    private static final Map<String, Parser> PARSER_MAP = new HashMap<>();
    static {
        PARSER_MAP.put(SupportedOperator.OR.mOperator, new OrTreeRuleParser());
        PARSER_MAP.put(SupportedOperator.AND.mOperator, new AndTreeRuleParser());
        PARSER_MAP.put(SupportedOperator.EQUAL.mOperator, new EqualRuleParser());
    }

    public static Rule parse(String rule) throws ParserException {
        Lexer lexer = new Lexer(new StringReader(rule));
        return parse(lexer);
    }

    /**
     * This is also the entry point for each nested form: TreeRuleParser calls it once per child,
     * and on return the lexer sits just after that child's closing parenthesis.
     */
    public static Rule parse(Lexer lexer) throws ParserException {
        Token token = lexer.read();
        if (token.getType() != TokenType.LEFT) {
            throw new ParserException("");
        }
        token = lexer.read();
        if (token.getType() != TokenType.IDENTIFIER) {
            throw new ParserException("");
        }
        String op = token.getRawValue();
        if (!PARSER_MAP.containsKey(op)) {
            throw new ParserException("");
        }
        Parser parser = PARSER_MAP.get(op);
        return parser.parse(lexer);
    }

    public enum SupportedOperator {
        EQUAL("="),
        AND("and"),
        OR("or"),;

        public final String mOperator;
        SupportedOperator(String op) {
            mOperator = op;
        }
    }

    interface Parser {
        Rule parse(Lexer lexer) throws ParserException;
    }

    abstract static class TreeRuleParser implements Parser {

        abstract TreeRule createNewTree();

        @Override
        public Rule parse(Lexer lexer) throws ParserException {
            TreeRule rule = createNewTree();
            Token token = lexer.peek(1);
            // Loops while the next token opens a child form. An empty form such as (or) yields a
            // tree with no children, while a value, an identifier or EOF here is an error.
            while (token.getType() != TokenType.RIGHT) {
                if (token.getType() != TokenType.LEFT) {
                    break;
                }
                rule.addRule(RuleParser.parse(lexer));
                token = lexer.peek(1);
            }

            if (token.getType() != TokenType.RIGHT) {
                throw new ParserException("");
            }
            // consume the closing parenthesis of this tree
            lexer.read();
            return rule;
        }
    }

    private static class OrTreeRuleParser extends TreeRuleParser {

        @Override
        TreeRule createNewTree() {
            return new OrTreeRule();
        }
    }

    private static class AndTreeRuleParser extends TreeRuleParser {

        @Override
        TreeRule createNewTree() {
            return new AndTreeRule();
        }
    }

    private static class EqualRuleParser implements Parser {

        @Override
        public Rule parse(Lexer lexer) throws ParserException {
            // Operand order is value, then identifier: (= "x" from) gives EqualRule("x", "from"),
            // while (= from "x") fails.
            Token token = lexer.read();
            if (!token.isValueToken()) {
                throw new ParserException("");
            }
            Token identifier = lexer.read();
            if (identifier.getType() != TokenType.IDENTIFIER) {
                throw new ParserException("");
            }
            Token next = lexer.peek(1);
            if (next.getType() != TokenType.RIGHT) {
                throw new ParserException("");
            }
            lexer.read();
            // getValue unescapes string literals and converts the other literals to Integer,
            // Double or Boolean.
            return new EqualRule(token.getValue(), identifier.getRawValue());
        }
    }
}
