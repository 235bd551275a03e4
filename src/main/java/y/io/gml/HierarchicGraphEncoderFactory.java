package y.io.gml;

import java.io.IOException;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.view.EdgeRealizer;
import y.view.Graph2D;
import y.view.NodeRealizer;
import y.view.hierarchy.HierarchyManager;

/**
 * Creates encoders that write a whole Graph2D as a GML <code>graph</code>
 * section: a <code>node</code> section for each node with its index as
 * <code>id</code>, its first label's text as <code>label</code>, its realizer
 * as <code>graphics</code> and each label as <code>LabelGraphics</code>; group
 * nodes get <code>isGroup 1</code> and children the <code>gid</code> of their
 * group. Then an <code>edge</code> section for each edge with <code>source</code>,
 * <code>target</code>, <code>label</code>, <code>graphics</code> and
 * <code>LabelGraphics</code>. {@link DefaultHierarchicParserFactory} reads it.
 */
public class HierarchicGraphEncoderFactory implements EncoderFactory {
	public ObjectEncoder createGMLEncoder() {
		return new ObjectEncoder() {
			private final ObjectEncoder nodeEncoder = new NodeRealizerObjectEncoder();
			private final ObjectEncoder nodeLabelEncoder = new NodeLabelGraphicsEncoder();
			private final ObjectEncoder edgeEncoder = new EdgeRealizerObjectEncoder();
			private final ObjectEncoder edgeLabelEncoder = new LabelGraphicsEncoder();

			public void encode(Object item, GMLEncoder encoder) throws IOException {
				Graph2D graph = (Graph2D) item;
				HierarchyManager hm = graph.getHierarchyManager();
				encoder.beginSection("graph"); //$NON-NLS-1$
				encoder.addAttribute("directed", 1); //$NON-NLS-1$
				for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
					Node n = nc.node();
					NodeRealizer r = graph.getRealizer(n);
					encoder.beginSection("node"); //$NON-NLS-1$
					encoder.addAttribute("id", n.index()); //$NON-NLS-1$
					if (r.labelCount() > 0) {
						encoder.addAttribute("label", r.getLabelText()); //$NON-NLS-1$
					}
					encodeSection(encoder, "graphics", nodeEncoder, r); //$NON-NLS-1$
					for (int i = 0; i < r.labelCount(); i++) {
						encodeSection(encoder, "LabelGraphics", nodeLabelEncoder, r.getLabel(i)); //$NON-NLS-1$
					}
					if (hm != null && hm.isGroupNode(n)) {
						encoder.addAttribute("isGroup", true); //$NON-NLS-1$
					}
					if (hm != null && hm.getParentNode(n) != null && hm.getParentNode(n).getGraph() == graph) {
						encoder.addAttribute("gid", hm.getParentNode(n).index()); //$NON-NLS-1$
					}
					encoder.endSection();
				}
				for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
					Edge e = ec.edge();
					EdgeRealizer r = graph.getRealizer(e);
					encoder.beginSection("edge"); //$NON-NLS-1$
					encoder.addAttribute("source", e.source().index()); //$NON-NLS-1$
					encoder.addAttribute("target", e.target().index()); //$NON-NLS-1$
					if (r.labelCount() > 0) {
						encoder.addAttribute("label", r.getLabelText()); //$NON-NLS-1$
					}
					encodeSection(encoder, "graphics", edgeEncoder, r); //$NON-NLS-1$
					for (int i = 0; i < r.labelCount(); i++) {
						encodeSection(encoder, "LabelGraphics", edgeLabelEncoder, r.getLabel(i)); //$NON-NLS-1$
					}
					encoder.endSection();
				}
				encoder.endSection();
			}
		};
	}

	private static void encodeSection(GMLEncoder encoder, String key, ObjectEncoder objectEncoder, Object item)
			throws IOException {
		encoder.beginSection(key);
		objectEncoder.encode(item, encoder);
		encoder.endSection();
	}
}
