package de.syrovex.igor;

import javax.swing.JFrame;

/**
 * Starts the program: "LOG OUT" converts the synthesis log LOG into the treeML file OUT and shows
 * it, "FILE" shows the treeML file FILE.
 */
public class Main {

	public static void main(String[] args) {
		String file = args[args.length - 1];
		if (args.length == 2)
			new Parser(args[0], file).run();
		JFrame frame = new JFrame("HypoTree");
		frame.setContentPane(HypoTree.show(file));
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
	}
}
