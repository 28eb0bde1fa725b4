package org.lanvivio.capella.examples;

import org.lanvivio.capella.core.diagram.helpers.Messages;

/** Reads the four diagram helper messages, as the diagram helpers do. */
public class DiagramHelperMessagesExample {

	public static void main(String[] args) {
		System.out.println("DiagramHelper_0 = " + Messages.DiagramHelper_0);
		System.out.println("DiagramHelper_1 = " + Messages.DiagramHelper_1);
		System.out.println("TitleBlockHelper_24 = " + Messages.TitleBlockHelper_24);
		System.out.println("TitleBlockHelper_25 = " + Messages.TitleBlockHelper_25);
	}
}
