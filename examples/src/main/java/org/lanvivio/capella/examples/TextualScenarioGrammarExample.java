/*
 * Prints what the textual scenario grammar holds: its name, its rule count and the first grammar
 * it uses, then the sequence message rule with one of its keywords and the model rule with its
 * leading keyword. The grammar access comes from a Guice injector whose module binds only the
 * language name, so everything else it needs is left to Guice's just-in-time bindings.
 */
package org.lanvivio.capella.examples;

import org.eclipse.xtext.Constants;
import org.eclipse.xtext.common.TerminalsStandaloneSetup;
import org.lanvivio.capella.scenario.editor.dsl.services.TextualScenarioGrammarAccess;

import com.google.inject.Guice;
import com.google.inject.name.Names;

/**
 * Creates the textual scenario grammar access through Guice over its grammar, as the language
 * runtime's injector does, and looks up a rule and a keyword.
 */
public class TextualScenarioGrammarExample {

	public static void main(String[] args) {
		TerminalsStandaloneSetup.doSetup();
		// The lambda is the whole module: one String bound under
		// Names.named(Constants.LANGUAGE_NAME), after which getInstance builds the grammar access.
		TextualScenarioGrammarAccess access = Guice.createInjector(binder -> binder.bind(String.class)
				.annotatedWith(Names.named(Constants.LANGUAGE_NAME))
				.toInstance("org.lanvivio.capella.scenario.editor.dsl.TextualScenario"))
				.getInstance(TextualScenarioGrammarAccess.class);
		// get(0) throws IndexOutOfBoundsException if the grammar uses no other grammar.
		System.out.println("grammar: " + access.getGrammar().getName() + ", "
				+ access.getGrammar().getRules().size() + " rules, using "
				+ access.getGrammar().getUsedGrammars().get(0).getName());
		System.out.println("rule " + access.getSequenceMessageRule().getName() + ", its arrow keyword '"
				+ access.getSequenceMessageAccess().getArrowHyphenMinusGreaterThanSignKeyword_1_0().getValue() + "'");
		System.out.println("rule " + access.getModelRule().getName() + " starts with the keyword '"
				+ access.getModelAccess().getScenarioKeyword_0().getValue() + "'");
	}
}
