/*
 * Holds the outcome of one quote search: the scanned text, whether a marker was found, and its
 * offset (-1 when none). decorate sets trimWhole from the matched pattern's htmlOnly flag.
 */
package com.eldaren.email.analyze;

public class QuoteDecorator$DecorateResult {
    String text;
    boolean trimWhole;
    public boolean found;
    public int quoteStart;

    QuoteDecorator$DecorateResult(String text,boolean found,boolean trimWhole,int quoteStart){
        this.text = text;
        this.found = found;
        this.quoteStart = quoteStart;
        this.trimWhole = trimWhole;
    }

    static QuoteDecorator$DecorateResult noQuote(String text){
        return new QuoteDecorator$DecorateResult(text,false,false,-1);
    }

    static QuoteDecorator$DecorateResult withQuote(String text,boolean trimWhole,int quoteStart){
        return new QuoteDecorator$DecorateResult(text,true,trimWhole,quoteStart);
    }

}
