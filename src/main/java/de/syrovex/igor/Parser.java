package de.syrovex.igor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Turns a synthesis log into a treeML document: one branch per target, one node per step, and the
 * resulting hypotheses below each step.
 */
public class Parser {

//	==========================================================================
//	global variables
//	==========================================================================

	private File file;

	private String[] targets;

//	for every target there is one arrayList for all of his steps
	private ArrayList<String>[] steps;

	private BufferedReader reader;

	private String output;

	private Document doc;

	/**
	 * Set by findLine when it reads an abort line; once set, all reading loops end. read() clears
	 * it for each target.
	 */
	private boolean stop = false;

//	==========================================================================
//	constructor
//	==========================================================================

	public Parser(String input, String out) {
		file = new File(input);
		output = out;
	}

//	==========================================================================
//	entry point
//	==========================================================================

//	starting parsing
	protected void run() {
		// If the log is missing, nothing is written.
		try {
			reader = new BufferedReader(new FileReader(file));
			read();
			reader.close();
		} catch (FileNotFoundException e) {
			System.out.println("Log-file doesn't exist!!");
			return;
		} catch (IOException e) {
			System.out.println("Failure reading line!");
		}
		// Must run before xmlToTreeml: that call adds attribute children to every branch, so
		// afterwards no branch would be childless.
		makeLeafs(doc.getRootElement());
		writeXML(xmlToTreeml(), output);

	}

//	==========================================================================
//	private functions - reading
//	==========================================================================

//	main reading function
	private void read() {

		doc = new Document();
		findTargets();

		// One list per target, so targets must be read first.
		steps = new ArrayList[targets.length];

		Element root = new Element("tree");

		doc.addContent(root);


//		creates declarations of the attributes of the nodes
		Element dec = new Element("declarations");
		root.addContent(dec);

		Element attdec1 = new Element("attributeDecl");
		attdec1.setAttribute("name", "name");
		attdec1.setAttribute("type","String");

		Element attdec2 = new Element("attributeDecl");
		attdec2.setAttribute("name", "text");
		attdec2.setAttribute("type","String");
		
		Element attdec3 = new Element("attributeDecl");
		attdec3.setAttribute("name", "operator");
		attdec3.setAttribute("type","String");

		dec.addContent(attdec1);
		dec.addContent(attdec2);
		dec.addContent(attdec3);

//		another root element of the tree, so it has a visible root node
		Element first = new Element("branch");
		first.setAttribute("name", "targets");
		first.setAttribute("operator", "");

		root.addContent(first);

//		creating parent-Nodes - one for every target
		for (int i = 0; i < targets.length; i++) {
			stop = false;

			Element target = new Element("branch");
			target.setAttribute("name", targets[i]);
			target.setAttribute("operator", "");

			first.addContent(target);
			
			steps[i] = new ArrayList<String>(0);
			findSteps(i, target);
		}

	}

//	==========================================================================
//	search for the content of the searched node in the trail
	private void extractContent(int i, Element el) {

//		iter - iterates through one ArrayList with steps for one target
		Iterator<String> iter = steps[i].iterator();

//		count - number of the current step, saved as the name
//		attribute of the hypo of this step
		int count = 1;

//		starting looking in all steps for her content
		while (iter.hasNext()) {

			String content = iter.next();
			// An empty step has no Summary line; it is skipped, but count still rises, so names
			// keep the log's step numbers.
			if (!content.equals("")) {

//			after string hypos are splitted
//		        	example: Hypo (0,1,2,0 = 3)
//						)ßßß(Rod 0,Ring 2=Rod 2)ßßß(Rod 0,Ring 0=Rod 1)ßßß)
//			Content and "of Hypo" cutting
				String[] split1 = content.split("ßßßof Hypo [(]");

//			after-hypo part - second part, still with some content added
				String afterHypo = split1[1];
				
//			delete some content and add others to the hypos
				String[] split2 = afterHypo
						.split("ßßßresulted in [0-9]* new hypotheses[.]");

//       		should avoid double elements
				String[] hypo = extractHypo(split2[0]);
				// Searches only under this target, while insertElement searches the whole
				// document, so a hypothesis text seen under another target is reused there.
				Element dad = findElement(el, hypo[1]);

				if (dad == null) {
					dad = insertElement(hypo[1], hypo[0], "", el);
					// The weight declarations are written once, from the first target's first
					// step's hypothesis.
					if (i == 0 && count == 1) {
//	       				inserts new attributeDecl's 
						String[] weights = hypo[0].split(",");
						Element decl = doc.getRootElement().getChild(
								"declarations");

						for (int j = 0; j < weights.length; j++) {
							Element weight = new Element("attributeDecl");
							weight.setAttribute("name", "weight" + (j + 1));
							weight.setAttribute("type","String");
							decl.addContent(weight);
						}
					}

				}

				// Overwrites the default "H" with the step number, even on a reused element.
				dad.setAttribute("name", "" + count);

//			operator part of the step, trimmed at both ends
				String op = split2[1].substring(6, split2[1].length() - 50);
//			OP[0-9]+ - for instance OP1:  OP[0-9]+[a-z] - for instance OP2a:
				String[] operatorParts = op.split("OP[0-9]+[a-z]?: ");

				for (String operatorPart : operatorParts) {
					if (!operatorPart.equals("")) {

//	    				Advancements (0 lines) and Hypotheses (on next lines)
						String[] advancementSplit = operatorPart
								.split("ßßßAdvancements:ßßß.*ßßßHypotheses[ 	]+:");

						String hypos = advancementSplit[1];
						// An empty remainder means the operator produced no hypotheses.
						hypos = hypos.substring(4, hypos.length() - 4);

						if (!hypos.equals("")) {
							String operator = advancementSplit[0];
							// Drops the 6-character "Hypo (" of the first entry; the split removes
							// it only from later entries.
							hypos = hypos.substring(6);
							String[] hypoParts = hypos.split(",Hypo [(]");
							for (String hypoPart : hypoParts) {
								hypo = extractHypo(hypoPart);
								insertElement(hypo[1], hypo[0], operator, dad);
							}
						}
					}
				}
			}
			count++;
		}
	}

//	==========================================================================
//	extracting hypo content from the string	
	private String[] extractHypo(String s) {
		String[] result = new String[2];
		// Before "))ßßß(" lies "weights,(..."; after it lies the text. The text's line separators
		// become tabs.
		String[] split1 = s.split("[)][)]ßßß[(]");

		String[] split2 = split1[0].split("[,][(]");
		result[0] = split2[0];
		result[1] = split1[1].substring(0, split1[1].length() - 1).replaceAll(
				"[)]ßßß[(]", "	").replaceAll("ßßß", "").trim();
		return result;
	}

//	==========================================================================
//	inserting a new element
	private Element insertElement(String text, String weightText, String op,
			Element parent) {

		// An existing element is returned unchanged: operator, weights and parent stay as first
		// set.
		Element element = findElement(doc.getRootElement(), text);

		if (element == null) {
			element = new Element("branch");
			element.setText(text);
//			operator for this element
			element.setAttribute("operator", op);

			String[] weights = weightText.split(",");
			for (int i = 0; i < weights.length; i++) {
//				adding weights of this element as attributes
				element.setAttribute("weight" + (i + 1), weights[i]);
			}

//			sets the name of all new elements to 'H'
			element.setAttribute("name", "H");

			parent.addContent(element);
		}
		return element;
	}

//	==========================================================================
//	searching for an element through the whole tree
	private Element findElement(Element el, String text) {
		// Depth-first; the first match in document order wins, and trimmed texts are compared.
		Element r = null;
		List<Element> l = el.getChildren();
		for (int i = 0; i < l.size(); i++) {
			if (r == null) {
				if (l.get(i).getTextTrim().equals(text.trim())) {
					r = l.get(i);
				} else {
					r = findElement(l.get(i), text);
				}
			}
		}
		return r;
	}

//	==========================================================================
//	search all targets
	private void findTargets() {
		String s = findLine("Targets.*");
		s = s.replaceFirst("Targets", "").trim();
		// Example: "'a' 'b'" becomes "a' 'b", which splits into {"a", "b"}. The log must contain a
		// Targets line.
		s = s.substring(1, s.length() - 1);
		targets = s.split("' '");
	}
	
//	==========================================================================
//  find all steps for one targets
  private void findSteps (int i, Element el) {
  	String s = findLine(".*STARTING SYNTHESIS for TARGET '" + Pattern.quote(targets[i]) + "'.*");

  	int step = 1;
  	while (s!=null && !stop) {
  		// The N-th loop entry marks step N.
  		findLine("- - Entering Rule-Advancement-Loop for the "+step+". time - -");

  		try {
  			s = reader.readLine();
  			s = reader.readLine();
  		} catch (IOException e) {
  			System.out.println("Cannot read line!");
  		}
  		step++;
  		boolean record = false;
  		String r = "";

//  	    building a step
  		while (s!=null && !stop && !s.trim().matches("^-( -){23}")) {
  			if (!stop && !s.trim().matches(".*Results  Results  Results  Results.*")) {
  			try {
					s = reader.readLine();
					if (s != null && s.matches("^- - Summary.*"))
						record = true;
					// Lines are joined with "ßßß", which the splits in extractContent rely on.
					if (record && s != null) r += "ßßß"+s.trim();
						
				} catch (IOException e) {
					System.out.println("Cannot read line!");
				}
  		}
  			else {
//  				stop reading after the result
  				stop = true;
  			}
  	}
  		// Empty if no Summary line came before the end line.
  		steps[i].add(r);
  	}
  	extractContent(i,el);
  }
  	
//  ==========================================================================	
//  method searching for a line described by the regexp
  private String findLine(String regex) {
  	// Returns null at end of file. If stop is set, it returns the current line, which need not
  	// match.
  	String s = "";
  	while (s!=null && !s.trim().matches(regex) && !stop) {
  		try {
  			s = reader.readLine();
//  			tests if one of the abort criterias are fulfilled
  			if (s != null && (s.matches(".*Stopped after entering loop.*") || 
  							s.matches(".*Results  Results  Results  Results.*")))
  				stop = true;
//  			an exhausted search space also ends the search
  			if (s != null && s.matches(".*SEARCHSPACE EXHAUSTED.*"))
  				stop = true;
  		} catch (IOException e) {
  			System.out.println("Failure reading line!");
  		}
  	}
  	return s;
  }

//	==========================================================================
//	private functions - writing XML for treeML
//	==========================================================================

	private void writeXML(Document document, String file) {

		Format format = Format.getPrettyFormat();
		XMLOutputter xo = new XMLOutputter(format);
		try (FileOutputStream out = new FileOutputStream(file)) {
			xo.output(document, out);
		} catch (FileNotFoundException e) {
			System.out.println("File or folder doesn't exist!");
		} catch (IOException e) {
			System.out.println("Failure writing file!");
		}
	}

//	==========================================================================
//	special treeML function which makes all leafs
	private void makeLeafs(Element el) {
		List<Element> l = el.getChildren();
		if (l.isEmpty() && el.getName().equals("branch"))
			el.setName("leaf");
		else
			for (int i = 0; i < l.size(); i++) {
				makeLeafs(l.get(i));
			}
	}

//	cycle for changing every element of the current document
	private Document xmlToTreeml() {
		// Changes doc in place; no copy is made.
		changeElement(doc.getRootElement());
		return doc;
	}

//	cycle which changes element
	private void changeElement(Element el) {
		if (el.getName().equals("branch") || el.getName().equals("leaf")) {
			List<Attribute> attributes = el.getAttributes();
			int size = attributes.size();

//			transforms all attributes of the element to child-elements
			for (int i = size - 1; i >= 0; i--) {
				Attribute attribute = attributes.get(i);

				Element att = new Element("attribute");
				att.setAttribute("name", attribute.getName());
				att.setAttribute("value", attribute.getValue());
				el.addContent(att);
				el.removeAttribute(attribute);
			}
			
//			adds text as attribute
			Element text = new Element("attribute");
			text.setAttribute("name", "text");
			text.setAttribute("value", el.getText());
			el.addContent(text);
		}

		// Children now include the new attribute elements; the name check skips them.
		List<Element> l = el.getChildren();
		if (!l.isEmpty())
			for (int i = 0; i < l.size(); i++) {
				changeElement(l.get(i));
			}
	}
}
