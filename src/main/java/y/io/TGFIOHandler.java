/*
 * Reads and writes the plain-text TGF graph format: node lines holding an index and an optional
 * label, a '#' line, then edge lines holding source index, target index and an optional label.
 * Reading loads the whole input into one string, and parse builds nodes and edges, mapping the
 * index strings from the file to created nodes through nodeMap. Writing has serialize build the
 * text from the graph, numbering nodes from 1. The graph and map fields are shared between read
 * and parse or write and serialize, set at the start of each call and cleared at its end. Two
 * flags choose whether node and edge labels are read and written; by default node labels are kept
 * and edge labels are skipped.
 */
package y.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.util.D;
import y.view.EdgeRealizer;
import y.view.Graph2D;

/**
 *
 * This class is an IOHandler for handling the TGF (trivial graph format), 
 * which is a very simple format supported by yFiles.
 * Basically, TGF contains a list of nodes, followed by a list of edges 
 * and optional Labeltexts. Each node and each edge get files in a 
 * different line.
 * <p>A use example:
 *
 * <pre>
 * 1 Node
 * 2 Knoten
 * #
 * 1 2
 * </pre>
 * 
 * <p>This means that there are two nodes labeled "Node" and "Knoten". 
 * One edge is between the two nodes (nodes are indexed starting from 1).
 * </p>
 */

public class TGFIOHandler extends IOHandler
{
	//
	// ~~~~~~~~~~~~~~~~~~~ fields and constructor
	// 
	
	private Graph2D graph;
	/**
	 * Keys are index strings exactly as they appear in the file, so 1 and 01 name different nodes.
	 */
	private Map nodeMap;
	
    private boolean ignoreNodeLabels;
    private boolean ignoreEdgeLabels;
    
    /**
     * Ctor.
     */
    public TGFIOHandler()
	{
		super();
		ignoreNodeLabels = false;
		ignoreEdgeLabels = true;
	}
	
    /**
     * If nodes' labels are ignored, they will not be specified in the
     * TGF file and they will not be assigned while loading from a 
     * file. 
     * If ignoreLabels is false, labels are specified and assigned.
     * The default value is false (labels will be assigned).
     * @param ignoreLabels true iff node labels should be ignored 
     * while reading/writing.
     */
    public void setIgnoreNodeLabels(boolean ignoreLabels) {
        ignoreNodeLabels = ignoreLabels;    	
    }
    
    /**
     * If edge labels are ignored, they will not be specified in the
     * TGF file and then read TGF file does not assign the description.
     * The following behaviour is followed: if the format of a line 
     * describing an edge is STRING1 STRING2 STRING3, STRING3 will be assigned,
     * otherwise no action takes place. This means that STRING3 is interpreted
     * as the edges' label.
     * If ignoreLabels is false, labels are specified and assigned.
     * The default value is true (edge labels will not be assigned).
     * @param ignoreLabels true iff edge labels should be ignored 
     * while reading/writing.
     */
    public void setIgnoreEdgeLabels(boolean ignoreLabels) {
        ignoreEdgeLabels = ignoreLabels;
    }
    
	/**
	 * Returns true if node labels are being ignored and false, 
	 * otherwise (the default).
	 * @return true iff node labels should be ignored while reading/writing.
	 */
    public boolean getAssignNodeLabels() {
        // Returns ignoreNodeLabels, so true means node labels are skipped.
        return this.ignoreNodeLabels;
    }
    
	/**
	 * Returns true if edge labels are being ignored (the default) and 
	 * false, otherwise.
	 * @return true iff edge labels should be ignored while reading/writing.
	 */
    public boolean getAssignEdgeLabels() {
        // Returns ignoreEdgeLabels, so true means edge labels are skipped.
        return this.ignoreEdgeLabels;
    }
    
	
	public String getFileFormatString()
	{
		return "TGF Format";
	}
	
	public String getFileNameExtension()
	{
		return "tgf";	
	}
	
	//
	// ~~~~~~~~~~~~~~~~~~~ IO operations 
	// 
	
	public void read( Graph2D graph, InputStream is ) throws IOException
	{
		this.nodeMap = new HashMap();		// old Index => Node
		this.graph = graph;
		
		StringBuffer strBuf = new StringBuffer();
		BufferedReader reader = new BufferedReader(
		    new InputStreamReader(is));
		
		String line;
		// Lines are rejoined with \n, so parse sees a single line-break style whatever the input
		// used.
		while( (line = reader.readLine()) != null)
		{
			strBuf.append(line).append("\n");
		}
		// Closing the reader also closes the stream that was passed in.
		reader.close();
		
		// Empty input adds nothing to the graph.
		if(strBuf.length()==0) return; //nothing to do
		
		parse(strBuf.toString());
		nodeMap = null;
	}
	
	
	private void parse( String content )
	{
		String nodes;
		String edges;

		nodeMap.clear();
		
		// The text before the first line holding only '#' is the node list and the text after it
		// is the edge list.
		StringTokenizer tk;
		String[] parts = content.split("(?m)^[ \\t]*#[ \\t]*$", 2);
		
		// With a single piece, i.e. when there is no '#' line at all, the whole text is treated as
		// edges and nodes come only from edge endpoints.
		if( parts.length == 1){
			edges = parts[0].trim();
		}else{
			nodes = parts[0].trim();
			edges = parts[1].trim();
			// Tokenizing on both \n and \r skips empty lines, so blank lines and \r\n endings
			// yield no extra nodes.
			tk = new StringTokenizer(nodes,"\n\r");
			while( tk.hasMoreTokens() )
			{
				String o_index = null;
				String line = tk.nextToken();
				StringTokenizer tkl = new StringTokenizer(line);
				String label = null;
				if( tkl.hasMoreTokens() )
				{
					o_index = tkl.nextToken();
				}
				if( tkl.hasMoreTokens() )
				{
					// The label is the rest of the line after the index, trimmed, so '2 Big Node'
					// gives index 2 and label 'Big Node'.
					label = line.substring(o_index.length()).trim();	
				}
				// A node is created for every non-blank line, in file order; a repeated index
				// replaces the earlier map entry, so later edges attach to the newer node.
				Node n = graph.createNode();
				nodeMap.put(o_index,n);
				if (!this.ignoreNodeLabels && label != null) {
                    graph.setLabelText(n,label);                    
				}
			}
		}
		
		tk = new StringTokenizer(edges,"\n\r");
		try{
			
			while( tk.hasMoreTokens() )
			{
				
				String line = tk.nextToken();
				StringTokenizer tkl = new StringTokenizer(line);
				String o_sidx = null;
				String o_tidx = null;
				String label = null;
				if( tkl.hasMoreTokens() )
				{
					o_sidx = tkl.nextToken();
					line = line.substring( o_sidx.length() ).trim();
	
					// A line with one index becomes a self-loop, e.g. '3' gives an edge from node
					// 3 to itself with no label.
					if( !tkl.hasMoreTokens())
					{
						o_tidx = o_sidx;
						line = null;
					}
					else
					{
						o_tidx = tkl.nextToken();
						line = line.substring( o_tidx.length() ).trim();
	
						// The label is only the text after both indices; '1 2 heavy load' gives
						// label 'heavy load', while '1 2' gives none.
						if( tkl.hasMoreTokens() == false )
						{
							line = null;
						}
					}
					label = line;
					Node s = (Node) nodeMap.get(o_sidx);
					// An index not declared in the node section creates a node on demand, labelled
					// with the index text unless node labels are ignored.
					if( s == null)
					{
						s=graph.createNode();
						nodeMap.put(o_sidx,s);
                        if (!this.ignoreNodeLabels) {
                            graph.setLabelText(s,o_sidx);
                        }
					}
					Node t = (Node) nodeMap.get(o_tidx);
					if( t == null)
					{
						t=graph.createNode();
						nodeMap.put(o_tidx,t);
                        if (!this.ignoreNodeLabels){
                            graph.setLabelText(t,o_tidx);
                        }
					}
					// Edges are created in file order, so their order in the graph follows the
					// file.
					Edge e = graph.createEdge(s,t);
					if (!this.ignoreEdgeLabels && label != null) {
                        graph.setLabelText(e,label);                        
                    }
				}
				
			}
			
		}
		catch( Exception ex )
		{ 
			// Any failure while reading edges ends edge parsing; nodes and edges created so far
			// stay in the graph and read returns normally.
			D.show(ex);
		}
		
	}
	
	
	public void write( Graph2D graph, OutputStream os ) throws IOException
	{
		this.graph = graph;
		this.nodeMap = new HashMap();
		
		D.bug(this,"saving in tgf format....");
		
		String s = serialize();
		// getBytes uses the platform default charset; the stream is not flushed or closed here.
		byte[] bytes = s.getBytes();
		os.write(bytes,0,bytes.length);
		
		D.bug(this,"done.");
		nodeMap = null;
	}

	private String serialize()
	{
		StringBuffer sb = new StringBuffer();
		// The platform line separator is used; parse accepts it because it splits on both \r and
		// \n.
		String sep = System.getProperty( "line.separator");
		
		//add node descriptions
		{
              // With node labels ignored the node lines hold only the id.
              NodeCursor nc = graph.nodes();
              while( nc.ok() ){
				  Node n = nc.node();
                  // Ids are the graph index plus one, so the node with index 0 is written as 1,
                  // matching the 1-based numbering.
                  sb.append( (n.index()+1) );
                  if (!this.ignoreNodeLabels){
                  String s = graph.getLabelText(n);
                  
                  // Line breaks inside labels become spaces so each node stays on one line of the
                  // file.
                  s=s.replace('\n',' ');
                  s=s.replace('\r',' ');
			  sb.append( ' ' );
			  sb.append(s);
                  }
			  sb.append(sep);
			  nc.next();
              }
        }
		sb.append("#" + sep);

		//add edges 
		EdgeCursor ec = graph.edges();
		while( ec.ok() ){			
			Edge e = ec.edge();
			// Endpoints use the same index-plus-one ids as the node lines, so they resolve back to
			// those nodes when read.
			sb.append( (e.source().index()+1) );
			sb.append( ' ');
			sb.append( (e.target().index()+1) );
			
			//add edge labels
            if (!this.ignoreEdgeLabels){
				EdgeRealizer er = graph.getRealizer(e);
                // Only the realizer's first label text is written, and only when at least one
                // label exists; line breaks become spaces as for nodes.
                if (er.labelCount() > 0){
					String s = er.getLabelText();
					s = s.replace('\n', ' ');
					s = s.replace('\r', ' ');
					sb.append(' ');
					sb.append(s);
                }
            }
            sb.append(sep);
			ec.next();
		}
		return sb.toString();
	}
}
