/*
 * Checks how Parser turns synthesis logs into treeML files, run directly or through Main. The
 * inputs are the stored example log and small logs built from text pieces. step and target
 * assemble minimal log sections with x filler lines. convert writes such a log to a temporary file
 * and returns the output file, and run captures what the parser prints to System.out. Outputs are
 * also opened with HypoTree.show to check the targets of the tree.
 */
package de.syrovex.igor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JFrame;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParserTest {

	/**
	 * Separator line that closes each step's summary in the built logs.
	 */
	private static final String DASHES = "- - - - - - - - - - - - - - - - - - - - - - - -";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void mainConvertsTheExampleLogAndShowsTheTree() throws Exception {
		File out = new File(dir.getRoot(), "out.tml");
		// With two arguments Main converts and then opens a window. The output must match the
		// stored example byte for byte.
		Main.main(new String[] {"applet/data/hanoi.log", out.getPath()});
		assertArrayEquals(Files.readAllBytes(new File("applet/data/hanoi.tml").toPath()),
				Files.readAllBytes(out.toPath()));
		// Takes the first visible frame, checks that it holds one HypoTree, and disposes it so no
		// window stays open.
		for (Frame frame : Frame.getFrames())
			if (frame.isVisible()) {
				assertEquals(1, HypoTreeTest.find(((JFrame) frame).getContentPane(), HypoTree.class).size());
				frame.dispose();
				return;
			}
		throw new AssertionError("no window");
	}

	@Test
	public void missingLogWritesNothingAndMissingFolderIsReported() throws Exception {
		File out = new File(dir.getRoot(), "out.tml");
		// A missing log prints its message and writes no output file; a missing output folder
		// prints another message.
		assertEquals("Log-file doesn't exist!!", run(new File(dir.getRoot(), "none.log").getPath(), out.getPath()));
		assertFalse(out.exists());
		assertEquals("File or folder doesn't exist!",
				run("applet/data/hanoi.log", new File(dir.getRoot(), "none/out.tml").getPath()));
	}

	@Test
	public void eachEndLineEndsTheTarget() throws Exception {
		// Each end line must stop reading the target, so step 1's result a = y is kept and step
		// 2's a = z, which follows it, is not.
		for (String end : new String[] {"Results  Results  Results  Results", "Stopped after entering loop",
				"SEARCHSPACE EXHAUSTED"}) {
			String tml = Files.readString(convert("Targets 'a'\n" + target("a", step(1, "a = x", "a = y") + end + "\nx\nx\n"
					+ step(2, "a = y", "a = z"))).toPath());
			assertTrue(end, tml.contains("a = y"));
			assertFalse(end, tml.contains("a = z"));
		}
	}

	@Test
	public void twoTargetsGiveOneSetOfDeclarationsAndOneBranchEach() throws Exception {
		String end = "Results  Results  Results  Results\nx\nx\n";
		File out = convert("Targets 'hanoi' 'moves'\n" + target("hanoi", step(1, "h = x", "h = y") + end)
				+ target("moves", step(1, "m = x", "m = y") + end));
		Element root = new SAXBuilder().build(out).getRootElement();
		// Declarations appear once, with seven children, and the shown tree has the targets under
		// its root in log order.
		assertEquals(7, root.getChild("declarations").getChildren().size());
		assertEquals(List.of("hanoi", "moves"), HypoTreeTest.targets(HypoTree.show(out.getPath())));
	}

	/** Runs the parser and gives what it printed. */
	private static String run(String log, String out) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			new Parser(log, out).run();
		} finally {
			// Restored in finally, so a failing run cannot leave System.out redirected for later
			// tests.
			System.setOut(stdout);
		}
		return printed.toString().trim();
	}

	private File convert(String log) throws Exception {
		// The output is the input's path plus .tml, inside the temporary folder.
		File in = dir.newFile(), out = new File(in.getPath() + ".tml");
		Files.write(in.toPath(), log.getBytes("UTF-8"));
		new Parser(in.getPath(), out.getPath()).run();
		return out;
	}

	private static String target(String name, String steps) {
		return "STARTING SYNTHESIS for TARGET '" + name + "'\n" + steps;
	}

	/** Step n advances the hypothesis with the rule, and FOLD gives one with the result. */
	private static String step(int n, String rule, String result) {
		// The x lines only fill positions. The rule and the result text sit in parentheses after
		// their Hypo headers, and the tests search the output for them.
		return "- - Entering Rule-Advancement-Loop for the " + n + ". time - -\nx\nx\n- - Summary - -\n"
				+ "of Hypo (0,1,2,3,(4))\n(" + rule + ")\nresulted in 1 new hypotheses.\n\nOP1: FOLD\n"
				+ "Advancements:\nx\nHypotheses   :\n[Hypo (1,2,3,4,(5))\n(" + result + ")]\n\n" + DASHES + "\n";
	}
}
