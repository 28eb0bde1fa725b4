/*
 * Builds the scenario grammar access through Guice and checks that its generated accessors reach
 * the intended keywords and rule calls of the grammar loaded at run time.
 */
package org.lanvivio.capella.scenario.editor.dsl.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.eclipse.xtext.Constants;
import org.eclipse.xtext.common.TerminalsStandaloneSetup;
import org.junit.jupiter.api.Test;

import com.google.inject.Guice;
import com.google.inject.name.Names;

class TextualScenarioGrammarAccessTest {

	@Test
	void everyRuleOfTheAccessIsFoundInTheShippedGrammar() {
		TerminalsStandaloneSetup.doSetup(); // what the language runtime does: loads grammars from .xtextbin
		// The access finds its grammar by the language name bound under Constants.LANGUAGE_NAME,
		// so this string must match the grammar's full name.
		TextualScenarioGrammarAccess access = Guice.createInjector(binder -> binder.bind(String.class)
				.annotatedWith(Names.named(Constants.LANGUAGE_NAME))
				.toInstance("org.lanvivio.capella.scenario.editor.dsl.TextualScenario"))
				.getInstance(TextualScenarioGrammarAccess.class);

		assertEquals("scenario", access.getModelAccess().getScenarioKeyword_0().getValue());
		assertEquals("->+", access.getCreateMessageAccess().getArrowHyphenMinusGreaterThanSignPlusSignKeyword_1_0().getValue());
		// assertSame requires the Actor name's rule call to resolve to the very object the access
		// returns for STRING, not an equal copy.
		assertSame(access.getSTRINGRule(), access.getActorAccess().getNameSTRINGTerminalRuleCall_1_0().getRule());
		assertEquals("unset", access.getCombinedFragmentAccess().getKeywordUnsetKeyword_0_0_10().getValue());
	}
}
