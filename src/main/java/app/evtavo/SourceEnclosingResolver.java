/*
 * Finds the enclosing element of a syntax node in a parsed tree, for its declared languages.
 */
package app.evtavo;

import com.altatix.client.evtavo.EvtaVoEnclosing;
import com.altatix.sourceparser.Language;

import java.util.Set;

/**
 * Source enclosing resolver.
 */
public interface SourceEnclosingResolver {
    Set<Language> getLanguages();
    EvtaVoEnclosing resolve(SyntaxTree tree, SyntaxNode node);
}
