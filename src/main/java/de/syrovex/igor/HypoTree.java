/*
 * Shows a tree read from a TreeML file as an interactive prefuse display. Nodes are drawn as
 * labelled boxes whose fill comes from a chosen weightN column, and edges are styled by the
 * operator field of their child node. The constructor registers actions named "treeLayout",
 * "subLayout", "filter" and "animate". Every run of "filter" applies the fisheye filter, the
 * layouts and the visual assignments, and then "animate" follows. The show method wraps the
 * display with spinners, a search box and an info pane. Their handlers edit the SELECTED_ITEMS and
 * FOCUS_ITEMS groups or the static weight and orientation, then rerun "filter".
 */
package de.syrovex.igor;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import prefuse.Constants;
import prefuse.Display;
import prefuse.Visualization;
import prefuse.action.Action;
import prefuse.action.ActionList;
import prefuse.action.ItemAction;
import prefuse.action.RepaintAction;
import prefuse.action.animate.ColorAnimator;
import prefuse.action.animate.LocationAnimator;
import prefuse.action.animate.QualityControlAnimator;
import prefuse.action.animate.VisibilityAnimator;
import prefuse.action.assignment.ColorAction;
import prefuse.action.assignment.DataColorAction;
import prefuse.action.assignment.FontAction;
import prefuse.action.assignment.SizeAction;
import prefuse.action.assignment.StrokeAction;
import prefuse.action.filter.FisheyeTreeFilter;
import prefuse.action.layout.CollapsedSubtreeLayout;
import prefuse.action.layout.graph.NodeLinkTreeLayout;
import prefuse.activity.SlowInSlowOutPacer;
import prefuse.controls.ControlAdapter;
import prefuse.controls.FocusControl;
import prefuse.controls.PanControl;
import prefuse.controls.ToolTipControl;
import prefuse.controls.WheelZoomControl;
import prefuse.data.Tree;
import prefuse.data.Tuple;
import prefuse.data.io.TreeMLReader;
import prefuse.data.tuple.TupleSet;
import prefuse.render.AbstractShapeRenderer;
import prefuse.render.DefaultRendererFactory;
import prefuse.render.EdgeRenderer;
import prefuse.render.LabelRenderer;
import prefuse.util.ColorLib;
import prefuse.util.FontLib;
import prefuse.util.ui.UILib;
import prefuse.visual.EdgeItem;
import prefuse.visual.NodeItem;
import prefuse.visual.VisualItem;
import prefuse.visual.expression.InGroupPredicate;
import prefuse.visual.sort.TreeDepthItemSorter;

public class HypoTree extends Display {
	
	private static final long serialVersionUID = 1L;
	/**
	 * The data group name. treeNodes and treeEdges derive from it as "tree.nodes" and
	 * "tree.edges", the subgroups that prefuse creates for a tree's nodes and edges.
	 */
	private static final String tree = "tree";
	private static final String treeNodes = tree + ".nodes";
	private static final String treeEdges = tree + ".edges";
	
	/**
	 * The count of consecutive weight1, weight2, ... columns on the first node. The constructor
	 * sets it, and show uses it as the weight spinner's maximum, so show must build the display
	 * before that spinner.
	 */
	public static int MAX_WEIGHT;
	/**
	 * The renderers are static, so each constructor replaces them. The static setOrientation then
	 * adjusts whichever pair the latest HypoTree created.
	 */
	private static LabelRenderer m_nodeRenderer;
	private static EdgeRenderer m_edgeRenderer;
	private String m_label;
	/**
	 * Static and shared by every display. AutoPanAction reads it to pick the bias axis, and
	 * setOrientation and the orientation spinner write it.
	 */
	private static int m_orientation = Constants.ORIENT_LEFT_RIGHT;
	
	/**
	 * gray is the default outline and edge colour and the border colour of the Swing widgets. The
	 * three strokes are 2, 8 and 4 pixels wide and are chosen by NodeStrokeAction.
	 */
	private static final Color gray = ColorLib.getColor(120, 120, 120);
	private static final BasicStroke stroke = new BasicStroke(2.0f);
    private static final BasicStroke fatStroke = new BasicStroke(8.0f);
    private static final BasicStroke middleStroke = new BasicStroke(4.0f);
    private static final Font font = FontLib.getFont("Tahoma", 10);
    /**
     * The index of the weight column that is shown, starting at 4. It is read when fill and
     * nodeToolTip are created, and the weight spinner overwrites it.
     */
    private static int weight = 4;
    /**
     * One per HypoTree, as an action works on the visualization it was last put into. The weight
     * spinner retargets the ones of its own display.
     */
    private final NodeDataColorAction fill = new NodeDataColorAction();
    /**
     * The tooltip shows the node's value in the current weight column. The weight spinner
     * retargets it through setLabel.
     */
    private final NodeToolTipControl nodeToolTip = new NodeToolTipControl("weight"+weight);
	
	public HypoTree(Tree t, String label) {
        // Each display gets its own Visualization, and the actions below are registered on it by
        // name.
        super(new Visualization());
        m_label = label;
        
        // add the tree to the visualization
        m_vis.add(tree, t);
        
        // set up the renderers
        m_nodeRenderer = new LabelRenderer(m_label);
        // Drawing and filling both show, so the fill from NodeDataColorAction and the outline from
        // NodeStrokeColorAction each appear.
        m_nodeRenderer.setRenderType(AbstractShapeRenderer.RENDER_TYPE_DRAW_AND_FILL);
        m_nodeRenderer.setHorizontalAlignment(Constants.CENTER);
        m_nodeRenderer.setHorizontalPadding(10);
        m_nodeRenderer.setVerticalPadding(6);
        m_nodeRenderer.setRoundedCorner(20, 20);
        m_edgeRenderer = new EdgeRenderer(Constants.EDGE_TYPE_CURVE);
        
        // The label renderer is the default for every item, and only items in tree.edges are
        // routed to the curved edge renderer.
        DefaultRendererFactory rf = new DefaultRendererFactory(m_nodeRenderer);
        rf.add(new InGroupPredicate(treeEdges), m_edgeRenderer);
        m_vis.setRendererFactory(rf);
        
        // count the weightN columns available on the first node
        Iterator i = m_vis.getGroup(treeNodes).tuples();
		// The tree needs at least one node, since next() on an empty iterator throws. With columns
		// weight1 to weight3, a runs 1, 2, 3, 4 and the loop stops when weight4 cannot be read, so
		// MAX_WEIGHT is 3.
		Tuple item = (Tuple) i.next();
		int a = 1;
		while(item.canGetString("weight"+a)){
			a += 1;
		}
		MAX_WEIGHT = a - 1;
		
		TextColorAction textColor = new TextColorAction(treeNodes);
		ItemAction edgeStrokeColor = new EdgeColorAction(treeEdges);
		NodeStrokeAction nodeStroke = new NodeStrokeAction(treeNodes);
		EdgeStrokeAction edgeStroke = new EdgeStrokeAction(treeEdges);
		ItemAction fontAction = new FontAction(treeNodes, font);
		// A default size of 1 applies to inner nodes, and NodeSizeAction shrinks leaves to 0.6.
		NodeSizeAction sizeAction = new NodeSizeAction(treeNodes, 1);
		NodeStrokeColorAction nodeStrokeColor = new NodeStrokeColorAction(treeNodes);
        
        // now create the main layout routine
        NodeLinkTreeLayout treeLayout = new NodeLinkTreeLayout(tree, 
        		m_orientation, 60, 10, 20);
        treeLayout.setLayoutAnchor(new Point2D.Double(200,150));
        m_vis.putAction("treeLayout", treeLayout);
        
        // Puts nodes of collapsed subtrees at their visible ancestor's position, so they animate
        // out of and into that ancestor.
        CollapsedSubtreeLayout subLayout = 
            new CollapsedSubtreeLayout(tree, m_orientation);
        m_vis.putAction("subLayout", subLayout);
        
        // create the filter action list with layouts and visual assignments
        ActionList filter = new ActionList();
        AutoPanAction autoPan = new AutoPanAction();
        // Keeps visible the items within one step of SELECTED_ITEMS. hideChildren, showChildren
        // and showParent therefore change what is displayed by editing that group.
        filter.add(new FisheyeTreeFilter(tree, Visualization.SELECTED_ITEMS, 1));
        // Here AutoPanAction runs with fraction 0, recording the pan's start and end points that
        // the animation then interpolates between.
        filter.add(autoPan);
        filter.add(fontAction);
        filter.add(treeLayout);
        filter.add(subLayout);
        filter.add(textColor);
        filter.add(nodeStroke);
        filter.add(edgeStroke);
        filter.add(sizeAction);
        filter.add(edgeStrokeColor);
        filter.add(nodeStrokeColor);
        filter.add(fill);
        m_vis.putAction("filter", filter);

        // Runs for 1000 ms, and the slow-in slow-out pacer eases the fraction at both ends.
        ActionList animate = new ActionList(1000);
        animate.setPacingFunction(new SlowInSlowOutPacer());
        animate.add(autoPan);
        animate.add(new VisibilityAnimator(tree));
        animate.add(new LocationAnimator(treeNodes));
        animate.add(new ColorAnimator(treeNodes));
        animate.add(new RepaintAction());
        animate.add(new QualityControlAnimator());
        m_vis.putAction("animate", animate);		
        
        // Without this link the layout results would jump into place, because every run of
        // "filter" now triggers the animation.
        m_vis.alwaysRunAfter("filter", "animate");
        
        // initialize the display
        setSize(700,500);
        // Draws items in an order based on tree depth.
        setItemSorter(new TreeDepthItemSorter());
        addControlListener(new WheelZoomControl());
        addControlListener(new PanControl());
        addControlListener(nodeToolTip);
        addControlListener(new EdgeToolTipControl("operator"));
        // A single click on a node makes it the focus and runs "filter". NodeFocusControl rejects
        // anything that is not a node.
        addControlListener(new NodeFocusControl(1, "filter"));
        
        // filter graph and perform layout
        setOrientation(m_orientation, m_vis);
        m_vis.run("filter");
    }
	
	/**
	 * Sets node-label and edge-end alignment for the orientation, then stores it and passes it to
	 * both layouts. For left to right, edges leave the right side of the parent and enter the left
	 * side of the child, both centred vertically. An unknown value throws before anything changes.
	 * Callers run "filter" afterwards to apply the change.
	 */
	public static void setOrientation(int orientation, Visualization vis) {
		NodeLinkTreeLayout rtl = (NodeLinkTreeLayout) vis.getAction("treeLayout");
		CollapsedSubtreeLayout stl = (CollapsedSubtreeLayout) vis.getAction("subLayout");
		
		switch ( orientation ) {
	    case Constants.ORIENT_LEFT_RIGHT:
	        m_nodeRenderer.setHorizontalAlignment(Constants.LEFT);
	        m_edgeRenderer.setHorizontalAlignment1(Constants.RIGHT);
	        m_edgeRenderer.setHorizontalAlignment2(Constants.LEFT);
	        m_edgeRenderer.setVerticalAlignment1(Constants.CENTER);
	        m_edgeRenderer.setVerticalAlignment2(Constants.CENTER);
	        break;
	    case Constants.ORIENT_RIGHT_LEFT:
	        m_nodeRenderer.setHorizontalAlignment(Constants.RIGHT);
	        m_edgeRenderer.setHorizontalAlignment1(Constants.LEFT);
	        m_edgeRenderer.setHorizontalAlignment2(Constants.RIGHT);
	        m_edgeRenderer.setVerticalAlignment1(Constants.CENTER);
	        m_edgeRenderer.setVerticalAlignment2(Constants.CENTER);
	        break;
	    case Constants.ORIENT_TOP_BOTTOM:
	        m_nodeRenderer.setHorizontalAlignment(Constants.CENTER);
	        m_edgeRenderer.setHorizontalAlignment1(Constants.CENTER);
	        m_edgeRenderer.setHorizontalAlignment2(Constants.CENTER);
	        m_edgeRenderer.setVerticalAlignment1(Constants.BOTTOM);
	        m_edgeRenderer.setVerticalAlignment2(Constants.TOP);
	        break;
	    case Constants.ORIENT_BOTTOM_TOP:
	        m_nodeRenderer.setHorizontalAlignment(Constants.CENTER);
	        m_edgeRenderer.setHorizontalAlignment1(Constants.CENTER);
	        m_edgeRenderer.setHorizontalAlignment2(Constants.CENTER);
	        m_edgeRenderer.setVerticalAlignment1(Constants.TOP);
	        m_edgeRenderer.setVerticalAlignment2(Constants.BOTTOM);
	        break;
	    default:
	        throw new IllegalArgumentException(
	            "Unrecognized orientation value: "+orientation);
		}
		m_orientation = orientation;
		rtl.setOrientation(orientation);
		stl.setOrientation(orientation);
	}
	
	/**
	 * Returns the static value, which is shared by every display.
	 */
	public int getOrientation() {
		return m_orientation;
	}
	
	/**
	 * Removes the node and, by depth-first recursion, all of its descendants from ts. The
	 * recursion is as deep as the subtree.
	 */
	public static void hideChildren(NodeItem i, TupleSet ts){
		ts.removeTuple(i);
		Iterator children = i.children();
		while(children.hasNext()){
			hideChildren((NodeItem) children.next(), ts);
		}
	}
	
	/**
	 * Adds the node and all of its descendants to ts, so the fisheye filter can show the whole
	 * subtree.
	 */
	public static void showChildren(NodeItem i, TupleSet ts){
		ts.addTuple(i);
		Iterator children = i.children();
		while(children.hasNext()){
			showChildren((NodeItem) children.next(), ts);
		}
	}

	/**
	 * Adds the node and each ancestor up to the root, which has no parent and ends the recursion.
	 * The path to the node then stays visible.
	 */
	public static void showParent(NodeItem i, TupleSet ts){
		ts.addTuple(i);
		NodeItem item = (NodeItem) i.getParent();
		if(item != null){
			showParent(item, ts);
		}
	}

	
    /**
     * Reads the file, builds the display and lays it out with the controls above it and the info
     * pane below it. A read failure prints the stack trace and exits the JVM.
     */
    public static JComponent show(String datafile){
    	Color BACKGROUND = Color.WHITE;
        Color FOREGROUND = Color.BLACK;
		
		Tree t = null;
		
		try{
	    	t = (Tree) new TreeMLReader().readGraph(datafile);
	    }
	    catch(Exception e) {
	        e.printStackTrace();
	        System.exit(1);
	    }
	    final HypoTree tview = new HypoTree(t, "name");
	    
	    tview.setBackground(BACKGROUND);
	    tview.setForeground(FOREGROUND);
	    
	    // Holds a clicked node's text as HTML. The blank placeholder gives it a starting width.
	    final JLabel title = new JLabel("                 ");
	    title.setFont(font);
	    title.setBackground(BACKGROUND);
	    title.setForeground(FOREGROUND);
	    title.setOpaque(true);
	    title.setSize(700, 100);
	    title.setVerticalAlignment(JLabel.TOP);
	    
	    JPanel spinnerPane = new JPanel(new BorderLayout());
	    spinnerPane.setBackground(BACKGROUND);
	    spinnerPane.setOpaque(true);
	    spinnerPane.setSize(700, 50);
	    
	    // The range is 1 to MAX_WEIGHT and the start is weight. SpinnerNumberModel throws if
	    // weight lies outside that range, so the data needs at least four weight columns.
	    SpinnerModel model = new SpinnerNumberModel(weight, 1, MAX_WEIGHT, 1);
	    final JSpinner spinner = new JSpinner(model);
	    spinner.setFont(font);
	    spinner.setBackground(BACKGROUND);
	    spinner.setForeground(FOREGROUND);
	    spinner.setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2, gray));
	    spinner.addChangeListener(new ChangeListener(){
			@Override
			public void stateChanged(ChangeEvent e) {
				Visualization vis = tview.getVisualization();
				int i = (Integer) spinner.getModel().getValue();
				// Saves the choice statically, then points the fill colour and the tooltip at the
				// new column before refiltering. Choosing 2 makes both read "weight2".
				weight = i;
				tview.fill.setDataField("weight"+i);
				tview.nodeToolTip.setLabel("weight"+i);
				vis.run("filter");
			}
	    });
	    spinnerPane.add(spinner, BorderLayout.LINE_END);
	    
	    // Offers only two of the four orientations that setOrientation accepts.
	    SpinnerModel model_o = new SpinnerListModel(new Object[]{"horizontal", "vertical"});
	    final JSpinner spinner_o = new JSpinner(model_o);
	    spinner_o.setFont(font);
	    spinner_o.setBackground(BACKGROUND);
	    spinner_o.setForeground(FOREGROUND);
	    spinner_o.setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2, gray));
	    spinner_o.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				Visualization vis = tview.getVisualization();
				String s = spinner_o.getModel().getValue().toString();
				// Any value other than these two leaves m_orientation unchanged.
				if (s.equals("horizontal")){
					m_orientation = Constants.ORIENT_LEFT_RIGHT;
				}
				else if (s.equals("vertical")){
					m_orientation = Constants.ORIENT_TOP_BOTTOM;
				}
				setOrientation(m_orientation, vis);
				vis.run("filter");
			}
	    });
	    spinnerPane.add(spinner_o, BorderLayout.LINE_START);
	    
	    JPanel search = new JPanel(new BorderLayout());
	    search.setBackground(BACKGROUND);
	    
	    JLabel label = new JLabel("search: ");
	    label.setBackground(BACKGROUND);
	    final JLabel result = new JLabel("");
	    result.setBackground(BACKGROUND);
	    JTextField textfield = new JTextField(5);
	    textfield.setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2, gray));
	    textfield.setFont(font);
	    textfield.addKeyListener(new KeyAdapter() {
	    	
	    	public void keyTyped(KeyEvent e) {
	    		// Enter typed in the field arrives as the character '\n', which equals VK_ENTER.
	    		int key = e.getKeyChar();
	            if (key == KeyEvent.VK_ENTER) {
	            	JTextField tf = (JTextField) e.getSource();
	            	String text = tf.getText();
	            	System.out.println("Searching for node no. "+text+" ...");
	            	result.setText("Searching...");
	            	// Only digit strings are searched, and the empty string also matches. Other
	            	// text leaves the result label at "Searching...".
	            	if (text.matches("[0-9]*")){
	            		Visualization vis = tview.getVisualization();
	            		Iterator i = vis.getGroup(treeNodes).tuples();
	            		boolean found = false;
	            		// Stops at the first node whose name column equals the text.
	            		while(i.hasNext() && !found){
	            			NodeItem item = (NodeItem) i.next();
	            			if(item.canGetString("name") && text.equals(item.getString("name"))){
	            				found = true;
	            				System.out.println("Found!");
	            				result.setText("Found!");
	            				// The match becomes the only focus item, which gives it the fat
	            				// stroke and makes AutoPanAction pan to it. Its ancestors are
	            				// added to SELECTED_ITEMS so that the filter shows the path from
	            				// the root.
	            				vis.getFocusGroup(Visualization.FOCUS_ITEMS).clear();
	            				vis.getFocusGroup(Visualization.FOCUS_ITEMS).addTuple(item);
	            				showParent(item, vis.getGroup(Visualization.SELECTED_ITEMS));
	            				vis.run("filter");
	            			}
	            		}
	            		if(!found){
	            			result.setText("Not found!");
	            			System.out.println("Not found!");
	            		}
	                }
	            }
	        }
	    });
	    label.setFont(font);
	    result.setFont(font);
	    JPanel flow = new JPanel();
	    flow.setBackground(BACKGROUND);
	    flow.add(label);
	    flow.add(textfield);
	    flow.add(result);
	    search.add(flow, BorderLayout.CENTER);
	    spinnerPane.add(search, BorderLayout.CENTER);
	    
	    // A right click removes the node and its subtree from the selection. Any other click shows
	    // the node's text. A double click then selects the whole subtree, and a single click adds
	    // just the node.
	    tview.addControlListener(new ControlAdapter(){
	    	public void itemClicked(VisualItem item, MouseEvent e){
	    		Visualization vis = item.getVisualization();
	    		TupleSet ts = vis.getGroup(Visualization.SELECTED_ITEMS);
	    		if(UILib.isButtonPressed(e, RIGHT_MOUSE_BUTTON)){
	    			hideChildren((NodeItem) item, ts);
	    			vis.run("filter");
	    		}
	    		else{
	    			if (item.canGetString("text") && item.getString("text") != null){
	        			
	        			// Tabs in the text become line breaks, so "a\tb" shows as
	        			// "<html>a<br/>b</html>".
	        			title.setText("<html>"+item.getString("text").replaceAll("\t", "<br/>")+"</html>");
	        			title.setVisible(true);
	        		}
	    			if(e.getClickCount() == 2){
	    				showChildren((NodeItem) item, ts);
	    				vis.run("filter");
	    			}
	    			else if(!item.isInGroup(Visualization.SELECTED_ITEMS))
	    				ts.addTuple(item);
	    		}
	    	}
	    });
	    
	    // Only vertical scrolling is allowed, so long node text grows downward.
	    final JScrollPane scrPane = new JScrollPane(title, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	    scrPane.setBackground(BACKGROUND);
	    scrPane.setPreferredSize(new Dimension(700,100));
	    scrPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createMatteBorder(2, 2, 2, 2, gray), "Node Info", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, font));
	    JPanel panel = new JPanel(new BorderLayout());
	    panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	    panel.setBackground(BACKGROUND);
	    panel.setForeground(FOREGROUND);
	    // The display fills the centre, the info pane sits at the bottom, and the spinners with
	    // the search box sit at the top.
	    panel.add(tview, BorderLayout.CENTER);
	    panel.add(scrPane, BorderLayout.SOUTH);
	    panel.add(spinnerPane, BorderLayout.NORTH);
	    
	    return panel;
	}
    
    /**
     * Pans the display toward the currently focused node.
     */
    public class AutoPanAction extends Action {
    	
    	private Point2D m_start = new Point2D.Double();
        private Point2D m_end   = new Point2D.Double();
        private Point2D m_cur   = new Point2D.Double();
        /**
         * The bias stays 0 in this code, so the end point is the node's own position whatever the
         * orientation.
         */
        private int     m_bias  = 0;
        
        public void run(double frac) {
            TupleSet ts = m_vis.getFocusGroup(Visualization.FOCUS_ITEMS);
            if ( ts.getTupleCount() == 0 )
                return;
            
            if ( frac == 0.0 ) {
                int xbias=0, ybias=0;
                switch ( m_orientation ) {
                case Constants.ORIENT_LEFT_RIGHT:
                    xbias = m_bias;
                    break;
                case Constants.ORIENT_RIGHT_LEFT:
                    xbias = -m_bias;
                    break;
                case Constants.ORIENT_TOP_BOTTOM:
                    ybias = m_bias;
                    break;
                case Constants.ORIENT_BOTTOM_TOP:
                    ybias = -m_bias;
                    break;
                }
                
                VisualItem vi = (VisualItem)ts.tuples().next();            
                // Integer division picks the centre pixel. getAbsoluteCoordinate turns it into
                // layout coordinates so that the start matches the node positions.
                m_cur.setLocation(getWidth()/2, getHeight()/2);
                getAbsoluteCoordinate(m_cur, m_start);
                m_end.setLocation(vi.getX()+xbias, vi.getY()+ybias);
            } else {
                m_cur.setLocation(m_start.getX() + frac*(m_end.getX()-m_start.getX()),
                                  m_start.getY() + frac*(m_end.getY()-m_start.getY()));
                // Moves the view so that m_cur lies at the centre of the display.
                panToAbs(m_cur);
            }
        }
    }
    
    /**
     * Builds a styled tooltip on each entry and shows the item's value in label. Unlike the field
     * given to super, label can be changed at runtime. If the column cannot be read, the tooltip
     * text is left as it was.
     */
    public static class NodeToolTipControl extends ToolTipControl{
    	
    	private String label;
    	
    	public NodeToolTipControl(String field) {
			super(field);
			label = field;
		}

    	public void setLabel(String field){
    		label = field;
    	}
		
    	@Override
    	public void itemEntered(VisualItem item, MouseEvent e){
    		Display d = (Display) e.getSource();
    		JToolTip tool = new JToolTip();
    		tool.setBackground(Color.WHITE);
    		tool.setBorder(BorderFactory.createLineBorder(gray, 2));
    		tool.setFont(font);
    		tool.setVisible(true);
    		d.setCustomToolTip(tool);
    		if (item.canGetString(label))
    			d.setToolTipText(item.getString(label));
    	}
    }

    /**
     * Reacts only to edges and shows the operator column of the edge's child, meaning its target
     * node.
     */
    public static class EdgeToolTipControl extends ToolTipControl{
    	
    	private String label;
    	
    	public EdgeToolTipControl(String field) {
			super(field);
			label = field;
		}
    	
    	@Override
    	public void itemEntered(VisualItem item, MouseEvent e){
    		if (!item.isInGroup(treeEdges))
    			return;
    		NodeItem son = (NodeItem) ((EdgeItem) item).getTargetItem();
    		Display d = (Display) e.getSource();
    		JToolTip tool = new JToolTip();
    		tool.setBackground(Color.WHITE);
    		tool.setBorder(BorderFactory.createLineBorder(gray, 2));
    		tool.setFont(font);
    		tool.setVisible(true);
    		d.setCustomToolTip(tool);
    		if (son.canGetString(label))
    			d.setToolTipText(son.getString(label));
    	}
    }
    
    /**
     * Leaves (nodes with no children) get a fixed size of 0.6, and every other node gets the
     * default size given to the constructor.
     */
    public static class NodeSizeAction extends SizeAction {
    	
    	public NodeSizeAction(String group, double size){
    		super(group, size);
    	}
    	
    	@Override
    	public double getSize(VisualItem item){
    		if (((NodeItem) item).getChildCount() == 0)
    			return 0.6;
    		else
    			return getDefaultSize();
    	}
    	
    }
    
    
	/**
	 * The focus check comes first, so a focused node gets the 8-pixel stroke whatever its text
	 * says.
	 */
	public static class NodeStrokeAction extends StrokeAction{
    	
    	public NodeStrokeAction(String group){
    		super(group);
    	}
    	
    	@Override
        public BasicStroke getStroke(VisualItem item){
	    	if (m_vis.isInGroup(item, Visualization.FOCUS_ITEMS))
	            return fatStroke;
	        else if (item.canGetString("text") && item.getString("text") != null){
	    		// Nodes whose text lacks "*" get the medium stroke. Those with "*", or with no
	    		// text, get the thin one.
	    		if (!item.getString("text").contains("*"))
	    			return middleStroke;
	    		else
	    			return stroke;
	    	}else
	    		return stroke;
    	}
    }
    
    
    /**
     * Picks a 2-pixel dash pattern from the child node's operator. A missing column, a null value
     * or an unlisted operator all fall back to the plain thin stroke.
     */
    public static class EdgeStrokeAction extends StrokeAction{
    	
    	private BasicStroke foldStroke;
    	private BasicStroke matchStroke;
    	private BasicStroke partStroke;
    	private BasicStroke callStroke;
    	private BasicStroke naiveMapStroke;
    	
    	public EdgeStrokeAction(String group){
    		super(group);
            // Each array alternates dash and gap lengths, so {5, 5} draws 5 on and 5 off.
            float dashed[] = {5.0f, 5.0f};
            float dotted[] = {1.0f, 5.0f};
            float longDashed[] = {10.0f, 5.0f};
            // Repeats 5 on, 5 off, 1 on, 5 off, giving a dash then a dot.
            float dashDotted[] = {5.0f, 5.0f, 1.0f, 5.0f};
            foldStroke = new BasicStroke(2f, BasicStroke.CAP_ROUND,
                    BasicStroke.JOIN_ROUND, 1f, dashed, 0f);
            matchStroke = new BasicStroke(2f, BasicStroke.CAP_ROUND,
                    BasicStroke.JOIN_ROUND, 1f, dashDotted, 0f);
            partStroke = new BasicStroke(2f, BasicStroke.CAP_ROUND,
                    BasicStroke.JOIN_ROUND, 1f, dotted, 0f);
            callStroke = new BasicStroke(2f, BasicStroke.CAP_ROUND,
                    BasicStroke.JOIN_ROUND, 1f, longDashed, 0f);
            // no dash pattern: solid line
            naiveMapStroke = new BasicStroke(2f, BasicStroke.CAP_ROUND,
                    BasicStroke.JOIN_ROUND, 1f, null, 0f);
    	}
    	
    	@Override
        public BasicStroke getStroke(VisualItem item){
    		NodeItem son = (NodeItem) ((EdgeItem) item).getTargetItem();
    		if (son.canGetString("operator")){
        		String op = son.getString("operator");
    			if (op != null){
	    			if (op.equals("FOLD")){
	    				return foldStroke;
	    			}else if (op.equals("MTCH")){
	    				return matchStroke;
	    			}else if (op.equals("PART")){
	    				return partStroke;
	    			}else if (op.equals("CALL")){
	    				return callStroke;
	    			}else if (op.equals("NAIVE_MAP")){
	    				return naiveMapStroke;
	    			}
    			}
    				
    		}
    		return stroke;
    	}
    }
    
    /**
     * Nodes named "targets" or "H" get a fully transparent label, which hides their text. Every
     * other node gets black text.
     */
    public static class TextColorAction extends ColorAction{

		public TextColorAction(String group) {
			super(group, VisualItem.TEXTCOLOR);
		}
		
		@Override
    	public int getColor(VisualItem item){
    		String name = item.getString("name");
    		if ("targets".equals(name) || "H".equals(name))
    			return ColorLib.alpha(0);
    		else
    			return ColorLib.rgb(0, 0, 0);
    	}
    	
	}
	
    /**
     * Nodes named "targets" get a white outline and all others gray. Nodes without a readable name
     * column keep gray.
     */
    public static class NodeStrokeColorAction extends ColorAction{
    	
    	public NodeStrokeColorAction(String group){
    		super(group, VisualItem.STROKECOLOR);
    	}
    	
    	@Override
        public int getColor(VisualItem item){
    		int color = ColorLib.color(gray);
			if(item.canGetString("name")){
	    		String name = item.getString("name");
	    		if("targets".equals(name))
	    			color = ColorLib.rgb(255, 255, 255);
    		}
			return color;
    	}
    }
	
	/**
	 * Shades edges by the child's operator, from 150 grey for CALL down to 50 for NAIVE_MAP. An
	 * empty operator gives white, which vanishes on the white background. Null or other values
	 * keep the default gray.
	 */
	public static class EdgeColorAction extends ColorAction{
    	
    	public EdgeColorAction(String group){
    		super(group, VisualItem.STROKECOLOR);
    	}
    	
    	@Override
    	public int getColor(VisualItem item){
    		NodeItem son = (NodeItem) ((EdgeItem) item).getTargetItem();
    		
    		int color = ColorLib.color(gray);
    		if (son.canGetString("operator") && son.getString("operator") != null){
    			if (son.getString("operator").equals("CALL")){
    				color = ColorLib.rgb(150, 150, 150);
    			}else if (son.getString("operator").equals("MTCH")){
    				color = ColorLib.rgb(125, 125, 125);
    			}else if (son.getString("operator").equals("PART")){
    				color = ColorLib.rgb(100, 100, 100);
    			}else if (son.getString("operator").equals("FOLD")){
    				color = ColorLib.rgb(75, 75, 75);
    			}else if (son.getString("operator").equals("NAIVE_MAP")){
    				color = ColorLib.rgb(50, 50, 50);
    			}else if (son.getString("operator").equals("")){
    				color = ColorLib.rgb(255, 255, 255);
    			}
        	}
			return color;
    	}
    }
	
	
	/**
	 * Maps the ordinal values of the current weight column to the palette below. The sorted values
	 * map to palette entries in order, so the lowest value takes entry 0.
	 */
	public static class NodeDataColorAction extends DataColorAction{

		public NodeDataColorAction(){
			super(treeNodes, "weight"+weight, Constants.ORDINAL, VisualItem.FILLCOLOR);
		}
		
		@Override
		protected int[] createPalette(int size){
			int[] palette = new int[size];
			// The hue starts at 0.3 and falls by an equal step, reaching 0 at the last entry. For
			// size 5 the step is 0.1, so entries 1 to 4 get hues 0.3, 0.2, 0.1 and 0.0. The clamp
			// keeps float rounding from dipping below 0.
			float step = (float) (0.3/(size - 2));
			float h = 0.3f;
			// Entry 0 is white, so nodes with the lowest value blend into the background.
			palette[0] = ColorLib.rgb(255, 255, 255);
			for (int i = 1; i < size; i++) {
	            palette[i] = ColorLib.hsb(h, 1f, 1f);
	            h -= step;
	            if(h<0f)
	            	h = 0.0f;
	        }
			return palette;
		}
	}
	
	
	
    /**
     * Only nodes can take the focus, and clicks on edges are ignored by this control.
     */
    public static class NodeFocusControl extends FocusControl {

    	public NodeFocusControl(int clicks, String act){
    		super(clicks, act);
    	}
    	
		@Override
		protected boolean filterCheck(VisualItem item) {
			if(item.isInGroup(treeNodes))
				return true;
			else
				return false;
		}
    	
    }
    
}
