/*
 * Opens the panel built by HypoTree.show in a real window and drives it with synthetic mouse,
 * wheel, key and spinner events. It then checks the prefuse visual items: colours, strokes,
 * visibility, focus and selection groups, positions and tooltips. Each test starts on the example
 * treeML file, opened by open() before it and disposed by close() after. Every event runs through
 * invokeAndWait on the event thread, and settle() waits for the filter and animate actions, so
 * item state is read only after they finish. The static helpers find and targets are also used by
 * the parser and applet tests.
 */
package de.syrovex.igor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import prefuse.Visualization;
import prefuse.data.Node;
import prefuse.data.Tree;
import prefuse.util.ColorLib;
import prefuse.visual.EdgeItem;
import prefuse.visual.NodeItem;
import prefuse.visual.VisualItem;

/** Drives the panel that HypoTree.show builds for the example tree, in a window. */
public class HypoTreeTest {

	private JFrame frame;
	private JComponent panel;
	/**
	 * The HypoTree inside panel, found by exact class. All mouse events are dispatched to it, and
	 * item coordinates are mapped to screen points through its transform.
	 */
	private HypoTree display;
	/**
	 * Its visualization, from which the tests read the tree.nodes and tree.edges items and the
	 * filter and animate actions.
	 */
	private Visualization vis;

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Before
	public void open() throws Exception {
		// A test that needs a different file calls close() and then open(String) itself.
		open("applet/data/hanoi.tml");
	}

	private void open(String file) throws Exception {
		// Each call builds a fresh panel, so reopening replaces display and vis as well.
		panel = HypoTree.show(file);
		frame = new JFrame();
		frame.setContentPane(panel);
		frame.pack();
		frame.setVisible(true);
		display = find(panel, HypoTree.class).get(0);
		vis = display.getVisualization();
		// Waits for the first filter run before any test reads positions or colours.
		settle();
	}

	@After
	public void close() {
		frame.dispose();
	}

	@Test
	public void showLabelsStepsAndTargetsFillsByWeightAndStylesEdgesByOperator() throws Exception {
		// A double click on the root comes first, so that the assertions below can expect every
		// node to be visible.
		click(node("hanoi"), 2, MouseEvent.BUTTON1);
		for (NodeItem n : nodes()) {
			assertTrue(n.isVisible());
			String name = n.getString("name");
			// Nodes named H or targets must have fully transparent text (alpha 0), and every other
			// node alpha 255.
			boolean hidden = name.equals("H") || name.equals("targets");
			assertEquals(name, hidden ? 0 : 255, ColorLib.alpha(n.getTextColor()));
		}
		assertFilledBy("weight4");
		// operator, dash pattern, gray level of the edge to a child with that operator
		Object[][] styles = {{"FOLD", new float[] {5, 5}, 75}, {"MTCH", new float[] {5, 5, 1, 5}, 125},
				{"PART", new float[] {1, 5}, 100}, {"CALL", new float[] {10, 5}, 150},
				{"NAIVE_MAP", null, 50}, {"", null, 255}};
		// Counts edges whose target's operator matched a row of the table. Nine are expected, so a
		// node whose operator matches no row lowers the count.
		int styled = 0;
		for (Iterator<?> i = vis.items("tree.edges"); i.hasNext();) {
			EdgeItem e = (EdgeItem) i.next();
			for (Object[] style : styles)
				if (style[0].equals(e.getTargetItem().getString("operator"))) {
					// A null dash array in the table stands for a solid stroke; assertArrayEquals
					// accepts two nulls.
					assertArrayEquals((float[]) style[1], e.getStroke().getDashArray(), 0f);
					int gray = (Integer) style[2];
					assertEquals(ColorLib.rgb(gray, gray, gray), e.getStrokeColor());
					styled++;
				}
		}
		assertEquals(9, styled);
	}

	@Test
	public void eachPanelFillsItsOwnNodes() throws Exception {
		// A second panel on the same file is built but never shown. The first panel's fills must
		// still follow weight4, so building a panel must not recolour another's items.
		HypoTree.show("applet/data/hanoi.tml");
		click(node("hanoi"), 2, MouseEvent.BUTTON1);
		assertFilledBy("weight4");
	}

	@Test
	public void aNodeWithoutNameOperatorOrTextIsStyledFoundAndClicked() throws Exception {
		// Removing the first name, operator and text attributes leaves the first leaf with null in
		// those columns.
		File file = dir.newFile("hanoi.tml");
		String tml = Files.readString(Path.of("applet/data/hanoi.tml"));
		// the first of each in the file belong to the first leaf
		for (String column : new String[] {"name", "operator", "text"})
			tml = tml.replaceFirst("<attribute name=\"" + column + "\"[^>]*>", "");
		Files.writeString(file.toPath(), tml);
		// The default window is closed before the panel is reopened on the edited copy.
		close();
		open(file.getPath());
		click(node("hanoi"), 2, MouseEvent.BUTTON1);
		// Objects.equals lets node(null) find the node whose name is null.
		NodeItem bare = node(null);
		assertEquals(ColorLib.rgb(0, 0, 0), bare.getTextColor());
		assertEquals(2f, bare.getStroke().getLineWidth(), 0f);
		assertEquals(ColorLib.rgb(120, 120, 120), ((EdgeItem) bare.getParentEdge()).getStrokeColor());
		// A search must step over the null-named node and still report Not found!.
		assertEquals("Not found!", search("99"));
		click(bare, 1, MouseEvent.BUTTON3);
		assertFalse(bare.isInGroup(Visualization.SELECTED_ITEMS));
		click(bare, 1, MouseEvent.BUTTON1);
		assertTrue(bare.isInGroup(Visualization.SELECTED_ITEMS));
	}

	@Test
	public void weightSpinnerRecoloursNodesAndSwitchesTheNodeToolTip() throws Exception {
		click(node("hanoi"), 2, MouseEvent.BUTTON1);
		// The first spinner is the weight spinner, and its maximum is 4.
		JSpinner weight = find(panel, JSpinner.class).get(0);
		assertEquals(4, ((SpinnerNumberModel) weight.getModel()).getMaximum());
		SwingUtilities.invokeAndWait(() -> weight.setValue(1));
		settle();
		assertFilledBy("weight1");
		// With weight 1 node 2's tooltip is 0, and with weight 4 it is 1, so the tooltip follows
		// the chosen weight.
		assertEquals("0", hover(at(node("2"))));
		SwingUtilities.invokeAndWait(() -> weight.setValue(4));
		settle();
		assertEquals("1", hover(at(node("2"))));
	}

	@Test
	public void orientationSpinnerSwitchesBetweenHorizontalAndVertical() throws Exception {
		// The second spinner picks the orientation by name.
		JSpinner orientation = find(panel, JSpinner.class).get(1);
		SwingUtilities.invokeAndWait(() -> orientation.setValue("vertical"));
		settle();
		// Vertical puts the root more than 20 pixels below the targets node in the same column
		// (tolerance 1 pixel). Horizontal puts it more than 20 pixels to its right in the same
		// row.
		assertTrue(node("hanoi").getY() > node("targets").getY() + 20);
		assertEquals(node("targets").getX(), node("hanoi").getX(), 1);
		SwingUtilities.invokeAndWait(() -> orientation.setValue("horizontal"));
		settle();
		assertTrue(node("hanoi").getX() > node("targets").getX() + 20);
		assertEquals(node("targets").getY(), node("hanoi").getY(), 1);
	}

	@Test
	public void searchFocusesAndPansToTheStepAndKeepsItsPathVisible() throws Exception {
		assertEquals("Found!", search("2"));
		NodeItem two = node("2");
		// Exactly one item may be focused after a search.
		assertEquals(1, vis.getFocusGroup(Visualization.FOCUS_ITEMS).getTupleCount());
		assertTrue(two.isInGroup(Visualization.FOCUS_ITEMS));
		// Walks parents up to the root; each ancestor of the found node must be visible and
		// selected.
		for (NodeItem n = two; n != null; n = (NodeItem) n.getParent())
			assertTrue(n.isVisible() && n.isInGroup(Visualization.SELECTED_ITEMS));
		// Panning must bring node 2 to the centre: its screen point must lie within 2 pixels of
		// half the display's width and height.
		Point p = at(two.getX(), two.getY());
		assertEquals(display.getWidth() / 2, p.x, 2);
		assertEquals(display.getHeight() / 2, p.y, 2);

		// Neither a missing number nor non-numeric text such as two changes the focus left by the
		// last successful search.
		assertEquals("Not found!", search("99"));
		assertEquals("Searching...", search("two"));
		assertTrue(two.isInGroup(Visualization.FOCUS_ITEMS));
	}

	@Test
	public void clickShowsRulesDoubleClickUnfoldsRightClickFolds() throws Exception {
		click(node("hanoi"), 2, MouseEvent.BUTTON1);
		NodeItem two = node("2");
		assertTrue(two.getChildCount() > 0);
		for (Iterator<?> i = two.children(); i.hasNext();)
			assertTrue(((NodeItem) i.next()).isVisible());

		// A single left click puts the node's rules, joined by <br/> inside html tags, into the
		// first label.
		click(two, 1, MouseEvent.BUTTON1);
		JLabel info = find(panel, JLabel.class).get(0);
		assertEquals("<html>hanoi(z, S, A, D) = [move(S, D)]<br/>hanoi(s(N), S, A, D) = Ms</html>",
				info.getText());

		// A right click deselects node 2 and hides its children, while node 1 stays visible.
		click(two, 1, MouseEvent.BUTTON3);
		assertFalse(two.isInGroup(Visualization.SELECTED_ITEMS));
		for (Iterator<?> i = two.children(); i.hasNext();)
			assertFalse(((NodeItem) i.next()).isVisible());
		assertTrue(node("1").isVisible());
	}

	@Test
	public void hoverShowsTheNodeWeightAndTheEdgeOperator() throws Exception {
		click(node("hanoi"), 2, MouseEvent.BUTTON1);
		// The node tooltip is its weight. The point midway between node 1's right side and node
		// 2's left side, at their mean height, lies on the edge between them, whose tooltip is
		// PART.
		assertEquals("1", hover(at(node("2"))));
		Rectangle2D from = node("1").getBounds(), to = node("2").getBounds();
		assertEquals("PART", hover(at((from.getMaxX() + to.getMinX()) / 2,
				(from.getCenterY() + to.getCenterY()) / 2)));
	}

	@Test
	public void wheelZoomsAndDragPans() throws Exception {
		double x = display.getDisplayX();
		// A drag from (5,5) to (35,5) moves 30 pixels right and must lower the display's x offset
		// by exactly 30.
		mouse(MouseEvent.MOUSE_PRESSED, new Point(5, 5), 1, MouseEvent.BUTTON1);
		mouse(MouseEvent.MOUSE_DRAGGED, new Point(35, 5), 0, MouseEvent.BUTTON1);
		assertEquals(x - 30, display.getDisplayX(), 0.01);
		SwingUtilities.invokeAndWait(() -> display.dispatchEvent(new MouseWheelEvent(display,
				MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, 5, 5, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1)));
		// One wheel unit from scale 1 must zoom to 1.1.
		assertEquals(1.1, display.getScale(), 0.01);
	}

	/** Each node with a weight has the same fill as another exactly when both weights agree. */
	private void assertFilledBy(String column) {
		// Compares every ordered pair, each node with itself included, and skips nodes without a
		// value in the column. For example, two nodes with the same weight must share a fill, and
		// nodes with different weights must differ.
		for (NodeItem a : nodes())
			for (NodeItem b : nodes())
				if (a.getString(column) != null && b.getString(column) != null)
					assertEquals(a.getString(column).equals(b.getString(column)),
							a.getFillColor() == b.getFillColor());
	}

	private String search(String text) throws Exception {
		// the first text field is the display's own editor
		JTextField field = find(panel, JTextField.class).get(1);
		SwingUtilities.invokeAndWait(() -> {
			field.setText(text);
			// The listeners are called directly with a typed newline, so only the field's own key
			// listeners see the Enter.
			KeyEvent enter = new KeyEvent(field, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
					KeyEvent.VK_UNDEFINED, '\n');
			for (KeyListener listener : field.getKeyListeners())
				listener.keyTyped(enter);
		});
		settle();
		// The third label holds the search result message.
		return find(panel, JLabel.class).get(2).getText();
	}

	/** Moves the mouse off every item, then onto p, and gives the display's tooltip. */
	private String hover(Point p) throws Exception {
		// Moving to (1,1) first makes the second move a fresh entry onto the item at p, so hover
		// state from an earlier call does not carry over.
		mouse(MouseEvent.MOUSE_MOVED, new Point(1, 1), 0, MouseEvent.NOBUTTON);
		mouse(MouseEvent.MOUSE_MOVED, p, 0, MouseEvent.NOBUTTON);
		return display.getToolTipText();
	}

	/** A click with the given count sends, as the mouse does, every lower count first. */
	private void click(VisualItem item, int count, int button) throws Exception {
		// Moves onto the item first, so that the clicks arrive at the item under the pointer.
		Point p = at(item);
		mouse(MouseEvent.MOUSE_MOVED, p, 0, MouseEvent.NOBUTTON);
		for (int c = 1; c <= count; c++)
			mouse(MouseEvent.MOUSE_CLICKED, p, c, button);
		settle();
	}

	private void mouse(int id, Point p, int count, int button) throws Exception {
		// BUTTON3 gets the right-button down mask, BUTTON1 the left-button mask, and NOBUTTON
		// none.
		int mask = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK
				: button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : 0;
		SwingUtilities.invokeAndWait(() -> display.dispatchEvent(new MouseEvent(display, id,
				System.currentTimeMillis(), mask, p.x, p.y, count, false, button)));
	}

	private Point at(VisualItem item) {
		return at(item.getBounds().getCenterX(), item.getBounds().getCenterY());
	}

	private Point at(double x, double y) {
		// Maps item coordinates through the display's current pan and zoom, then rounds to whole
		// pixels.
		Point2D p = display.getTransform().transform(new Point2D.Double(x, y), null);
		return new Point((int) Math.round(p.getX()), (int) Math.round(p.getY()));
	}

	private NodeItem node(String name) {
		for (NodeItem n : nodes())
			if (Objects.equals(n.getString("name"), name))
				return n;
		// Fails the test when no node has that name; otherwise the first match is returned.
		throw new AssertionError("no node " + name);
	}

	private List<NodeItem> nodes() {
		List<NodeItem> nodes = new ArrayList<NodeItem>();
		for (Iterator<?> i = vis.items("tree.nodes"); i.hasNext();)
			nodes.add((NodeItem) i.next());
		return nodes;
	}

	/** Waits until the filter and its animation are done, then paints the display. */
	private void settle() throws Exception {
		// Needs two polls in a row, 100 ms apart, with neither action scheduled or running. An
		// action scheduled right after one quiet poll therefore resets the count.
		for (int quiet = 0; quiet < 2;) {
			Thread.sleep(100);
			boolean busy = false;
			for (String action : new String[] {"filter", "animate"})
				busy |= vis.getAction(action).isScheduled() || vis.getAction(action).isRunning();
			quiet = busy ? 0 : quiet + 1;
		}
		// Paints synchronously, so anything set while painting is current before the test reads
		// it.
		SwingUtilities.invokeAndWait(() -> display.paintImmediately(display.getVisibleRect()));
	}

	/** The names of the targets below the root of the tree shown in c. */
	static List<String> targets(Container c) {
		Visualization shown = find(c, HypoTree.class).get(0).getVisualization();
		List<String> names = new ArrayList<String>();
		// The tree group's root has the targets as its direct children.
		for (Iterator<?> i = ((Tree) shown.getVisualGroup("tree")).getRoot().children(); i.hasNext();)
			names.add(((Node) i.next()).getString("name"));
		return names;
	}

	/** The components of exactly the given class below c, in the order they were added. */
	static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			// Compares the exact class, so subclasses are not matched. The recursion after the
			// check gives depth-first pre-order.
			if (child.getClass() == type)
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}
}
