package y.io.gml;

import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import y.base.Node;
import y.base.NodeList;
import y.base.YList;
import y.io.GMLIOHandler;
import y.view.EdgeLabel;
import y.view.EdgeRealizer;
import y.view.Graph2D;
import y.view.NodeLabel;
import y.view.NodeRealizer;
import y.view.YLabel;
import y.view.hierarchy.HierarchyManager;

/**
 * Creates callbacks that build a Graph2D of a GML <code>graph</code> section as
 * {@link HierarchicGraphEncoderFactory} writes it: <code>node</code> sections
 * with <code>id</code>, <code>label</code>, <code>graphics</code> (read by
 * {@link NodeGraphicsParser}) and <code>LabelGraphics</code>;
 * <code>edge</code> sections with <code>source</code> and <code>target</code>
 * ids, <code>label</code>, <code>graphics</code> (read by
 * {@link EdgeGraphicsParser}) and <code>LabelGraphics</code>. A node with
 * <code>isGroup 1</code> becomes a group node, a node with <code>gid</code> a
 * child of the node of that id, through the graph's HierarchyManager (one is
 * made if the graph has none). Edges whose ends are unknown are left out.
 */
public class DefaultHierarchicParserFactory implements ParserFactory {
	public GMLTokenizer.Callback createGMLParser(Graph2D graph) {
		return new GraphParser(graph);
	}

	/** Feeds the key-value pairs of a section to an item parser. */
	static void parse(ItemParser parser, List section) {
		parser.begin();
		for (Iterator it = section.iterator(); it.hasNext();) {
			Object[] pair = (Object[]) it.next();
			parser.addAttribute((String) pair[0], pair[1]);
		}
		parser.end();
	}

	/**
	 * Collects each section below the graph section as a List of key-value pairs
	 * Object[2] (a nested section's value is again such a List) and builds nodes
	 * when their section ends, edges and the hierarchy when the graph section ends.
	 */
	static class GraphParser implements GMLTokenizer.Callback {
		private final Graph2D graph;
		private final YList keys = new YList();
		private final YList sections = new YList();
		private final Map nodes = new HashMap();
		private final List edges = new ArrayList();
		private final NodeList groups = new NodeList();
		private final Map parentIds = new HashMap();
		private final LabelParser labelParser = new LabelParser();

		GraphParser(Graph2D graph) {
			this.graph = graph;
		}

		public void beginScope(String key) {
			keys.push(key);
			sections.push(new ArrayList());
		}

		public void attribute(String key, Object value) {
			if (!sections.isEmpty()) {
				((List) sections.peek()).add(new Object[]{key, value});
			}
		}

		public void endScope() {
			String key = (String) keys.pop();
			List section = (List) sections.pop();
			if (sections.isEmpty()) {
				if ("graph".equals(key)) { //$NON-NLS-1$
					endGraph();
				}
			} else if (sections.size() == 1 && "graph".equals(keys.peek())) { //$NON-NLS-1$
				if ("node".equals(key)) { //$NON-NLS-1$
					parseNode(section);
				} else if ("edge".equals(key)) { //$NON-NLS-1$
					edges.add(section);
				}
			} else {
				((List) sections.peek()).add(new Object[]{key, section});
			}
		}

		/** Returns the value of the key in the section, or null. */
		private static Object get(List section, String key) {
			for (Iterator it = section.iterator(); it.hasNext();) {
				Object[] pair = (Object[]) it.next();
				if (key.equals(pair[0])) {
					return pair[1];
				}
			}
			return null;
		}

		private static List getSection(List section, String key) {
			Object value = get(section, key);
			return value instanceof List ? (List) value : new ArrayList();
		}

		private void parseNode(List section) {
			NodeGraphicsParser parser = new NodeGraphicsParser(graph.getURL());
			parse(parser, getSection(section, "graphics")); //$NON-NLS-1$
			NodeRealizer r = parser.getNodeRealizer();
			Node n = graph.createNode(r);
			parseLabels(section, r, null);
			for (Iterator it = section.iterator(); it.hasNext();) {
				Object[] pair = (Object[]) it.next();
				if ("id".equals(pair[0])) { //$NON-NLS-1$
					nodes.put(pair[1], n);
				} else if ("isGroup".equals(pair[0]) && (Boolean.TRUE.equals(pair[1]) || new Integer(1).equals(pair[1]))) { //$NON-NLS-1$
					groups.add(n);
				} else if ("gid".equals(pair[0])) { //$NON-NLS-1$
					parentIds.put(n, pair[1]);
				}
			}
		}

		/**
		 * Reads the label text and the LabelGraphics sections into the labels of the
		 * node realizer, or else of the edge realizer.
		 */
		private void parseLabels(List section, NodeRealizer nr, EdgeRealizer er) {
			Object text = get(section, "label"); //$NON-NLS-1$
			if (text != null && nr != null) {
				nr.setLabelText(text.toString());
			} else if (text != null) {
				er.setLabelText(text.toString());
			}
			int i = 0;
			for (Iterator it = section.iterator(); it.hasNext();) {
				Object[] pair = (Object[]) it.next();
				if ("LabelGraphics".equals(pair[0]) && pair[1] instanceof List) { //$NON-NLS-1$
					if (nr != null && i >= nr.labelCount()) {
						nr.addLabel(new NodeLabel());
					} else if (nr == null && i >= er.labelCount()) {
						er.addLabel(new EdgeLabel());
					}
					labelParser.label = nr != null ? (YLabel) nr.getLabel(i) : er.getLabel(i);
					parse(labelParser, (List) pair[1]);
					i++;
				}
			}
		}

		private void endGraph() {
			for (Iterator it = edges.iterator(); it.hasNext();) {
				List section = (List) it.next();
				Node s = (Node) nodes.get(get(section, "source")); //$NON-NLS-1$
				Node t = (Node) nodes.get(get(section, "target")); //$NON-NLS-1$
				if (s == null || t == null) {
					continue;
				}
				EdgeGraphicsParser parser = new EdgeGraphicsParser();
				parser.sourceRealizer = graph.getRealizer(s);
				parser.targetRealizer = graph.getRealizer(t);
				parse(parser, getSection(section, "graphics")); //$NON-NLS-1$
				EdgeRealizer r = (EdgeRealizer) parser.getItem();
				graph.createEdge(s, t, r);
				parseLabels(section, null, r);
			}
			if (groups.isEmpty() && parentIds.isEmpty()) {
				return;
			}
			HierarchyManager hm = graph.getHierarchyManager();
			if (hm == null) {
				hm = new HierarchyManager(graph);
			}
			for (Iterator it = groups.iterator(); it.hasNext();) {
				hm.convertToGroupNode((Node) it.next());
			}
			for (Iterator it = parentIds.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				Node parent = (Node) nodes.get(e.getValue());
				if (parent != null) {
					hm.setParentNode(new NodeList((Node) e.getKey()), parent);
				}
			}
		}
	}

	/**
	 * Sets text, font, colours, alignment, visibility and size policy of a label,
	 * and for a node label model, anchor, free location and border distance, as
	 * {@link LabelGraphicsEncoder} and {@link NodeLabelGraphicsEncoder} write them.
	 */
	static class LabelParser extends ItemParser {
		YLabel label;

		public void end() {
			if (attributes.containsKey("text")) { //$NON-NLS-1$
				label.setText(getString("text")); //$NON-NLS-1$
			}
			Font font = label.getFont();
			int style = indexOf(LabelGraphicsEncoder.FONT_STYLES, getString("fontStyle")); //$NON-NLS-1$
			label.setFont(new Font(attributes.containsKey("fontName") ? getString("fontName") : font.getName(), //$NON-NLS-1$ //$NON-NLS-2$
					style < 0 ? font.getStyle() : style, attributes.containsKey("fontSize") ? getInt("fontSize") : font.getSize())); //$NON-NLS-1$ //$NON-NLS-2$
			if (!"".equals(getString("color"))) { //$NON-NLS-1$ //$NON-NLS-2$
				label.setTextColor(GMLIOHandler.decodeColor(getString("color"))); //$NON-NLS-1$
			}
			if (!"".equals(getString("fill"))) { //$NON-NLS-1$ //$NON-NLS-2$
				label.setBackgroundColor(GMLIOHandler.decodeColor(getString("fill"))); //$NON-NLS-1$
			}
			if (!"".equals(getString("outline"))) { //$NON-NLS-1$ //$NON-NLS-2$
				label.setLineColor(GMLIOHandler.decodeColor(getString("outline"))); //$NON-NLS-1$
			}
			int alignment = indexOf(LabelGraphicsEncoder.ALIGNMENTS, getString("alignment")); //$NON-NLS-1$
			if (alignment >= 0) {
				label.setAlignment((byte) alignment);
			}
			if (attributes.containsKey("visible")) { //$NON-NLS-1$
				label.setVisible(getBoolean("visible")); //$NON-NLS-1$
			}
			for (byte p = 1; p <= 4; p++) {
				if (NodeLabelGraphicsEncoder.encodeAutoSizePolicy(p).equals(getString("autoSizePolicy"))) { //$NON-NLS-1$
					label.setAutoSizePolicy(p);
				}
			}
			if (label instanceof NodeLabel) {
				endNodeLabel((NodeLabel) label);
			}
		}

		private void endNodeLabel(NodeLabel nl) {
			byte anchor = decode(NodeLabelGraphicsEncoder.anchorEncoding, getString("anchor"), NodeLabel.UNDEFINED); //$NON-NLS-1$
			byte model = decode(NodeLabelGraphicsEncoder.modelEncoding, getString("model"), (byte) -1); //$NON-NLS-1$
			if (model < 0 && anchor != NodeLabel.UNDEFINED) {
				// the encoder leaves out the model INTERNAL and EIGHT_POS: the anchor tells which
				model = anchor >= NodeLabel.NW && anchor <= NodeLabel.W ? NodeLabel.EIGHT_POS : NodeLabel.INTERNAL;
			} else if (model < 0 && attributes.containsKey("x")) { //$NON-NLS-1$
				model = NodeLabel.FREE;
			}
			if (model >= 0) {
				nl.setModel(model);
			}
			if (model == NodeLabel.FREE) {
				nl.setFreeOffset(getDouble("x") - nl.getRealizer().getX(), getDouble("y") - nl.getRealizer().getY()); //$NON-NLS-1$ //$NON-NLS-2$
			} else if (anchor != NodeLabel.UNDEFINED) {
				nl.setPosition(anchor);
			}
			if (attributes.containsKey("borderDistance")) { //$NON-NLS-1$
				nl.setDistance(getDouble("borderDistance")); //$NON-NLS-1$
			}
		}

		private static int indexOf(String[] names, String name) {
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals(name)) {
					return i;
				}
			}
			return -1;
		}

		/** Returns the Byte key of the map whose value is the name, or the default. */
		private static byte decode(Map encoding, String name, byte defaultValue) {
			for (Iterator it = encoding.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				if (e.getValue().equals(name)) {
					return ((Byte) e.getKey()).byteValue();
				}
			}
			return defaultValue;
		}

		public Object getItem() {
			return label;
		}
	}
}
