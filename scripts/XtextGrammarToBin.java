// Build step of org.lanvivio.capella.scenario.editor.dsl: parses an Xtext grammar (.xtext) with Xtext's own grammar language and
// saves it in the binary form (.xtextbin) that Xtext's GrammarProvider loads at run time.
// Run as a single-file program: java -cp <the module's class path> XtextGrammarToBin.java IN.xtext OUT.xtextbin
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.xtext.AbstractMetamodelDeclaration;
import org.eclipse.xtext.GeneratedMetamodel;
import org.eclipse.xtext.Grammar;
import org.eclipse.xtext.XtextStandaloneSetup;
import org.eclipse.xtext.resource.XtextResourceSet;
import org.eclipse.xtext.resource.impl.BinaryGrammarResourceFactoryImpl;

public class XtextGrammarToBin {
	public static void main(String[] args) throws Exception {
		XtextResourceSet resourceSet = new XtextStandaloneSetup().createInjectorAndDoEMFRegistration()
				.getInstance(XtextResourceSet.class);
		resourceSet.setClasspathURIContext(XtextGrammarToBin.class.getClassLoader());
		Resource source = resourceSet.getResource(URI.createFileURI(args[0]), true);
		EcoreUtil.resolveAll(source);
		if (!source.getErrors().isEmpty()) {
			source.getErrors().forEach(e -> System.err.println(args[0] + ":" + e.getLine() + ": " + e.getMessage()));
			System.exit(1);
		}
		Grammar grammar = (Grammar) source.getContents().get(0);
		BinaryGrammarResourceFactoryImpl binary = new BinaryGrammarResourceFactoryImpl();
		// used grammars are referred to by their binary form, which their own jars ship
		for (Grammar used : grammar.getUsedGrammars()) {
			String name = "classpath:/" + used.getName().replace('.', '/') + ".xtextbin";
			Resource usedBinary = binary.createResource(URI.createURI(name));
			resourceSet.getResources().add(usedBinary);
			usedBinary.getContents().add(used);
		}
		Resource target = binary.createResource(URI.createFileURI(args[1]));
		resourceSet.getResources().add(target);
		List<EPackage> generated = new ArrayList<>();
		for (AbstractMetamodelDeclaration declaration : grammar.getMetamodelDeclarations()) {
			if (declaration instanceof GeneratedMetamodel) {
				generated.add(declaration.getEPackage());
			}
		}
		target.getContents().add(grammar);
		// the inferred metamodel travels with the grammar, so that its types resolve without a registry
		target.getContents().addAll(generated);
		target.save(null);
	}
}
