// Stand-in for IK Analyzer's Lucene analyzer (org.wltea.analyzer.lucene.IKAnalyzer), the Chinese
// word segmenter that filter.classifier.MessageClassifier tokenizes with. No build of it for
// Lucene 3.6 is served, so this hands on to Lucene's own analyzers: the smart mode to the
// smartcn word segmenter, the fine-grained mode to StandardAnalyzer (one token per CJK character).
package org.wltea.analyzer.lucene;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.cn.smart.SmartChineseAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.util.Version;

public final class IKAnalyzer extends Analyzer {
    private final Analyzer delegate;

    public IKAnalyzer(boolean useSmart) {
        delegate = useSmart ? new SmartChineseAnalyzer(Version.LUCENE_36) : new StandardAnalyzer(Version.LUCENE_36);
    }

    @Override
    public TokenStream tokenStream(String fieldName, Reader reader) {
        return delegate.tokenStream(fieldName, reader);
    }
}
