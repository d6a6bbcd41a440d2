// Stand-in for the vendor UART SDK's com.ixdavo.uart.dxml (not available): a small XML builder.
// setInt("/params/speed", 9600) makes <params><speed>9600</speed></params>; toString() gives the
// XML text, elements in the order they were first set.
package com.ixdavo.uart;

import java.util.ArrayList;
import java.util.List;

public class dxml {

	private final Node root = new Node(null);

	public void setInt(String path, int value) {
		Node n = root;
		for (String part : path.split("/")) {
			if (part.length() > 0) {
				n = n.child(part);
			}
		}
		n.value = String.valueOf(value);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Node c : root.children) {
			c.write(sb);
		}
		return sb.toString();
	}

	private static class Node {
		final String name;
		final List<Node> children = new ArrayList<Node>();
		String value;

		Node(String name) {
			this.name = name;
		}

		Node child(String childName) {
			for (Node c : children) {
				if (c.name.equals(childName)) {
					return c;
				}
			}
			Node c = new Node(childName);
			children.add(c);
			return c;
		}

		void write(StringBuilder sb) {
			sb.append('<').append(name).append('>');
			if (value != null) {
				sb.append(value);
			}
			for (Node c : children) {
				c.write(sb);
			}
			sb.append("</").append(name).append('>');
		}
	}
}
