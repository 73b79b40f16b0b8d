/*
 * Wraps one parsed HTML element to tell whether it has a named attribute and to read that
 * attribute's value.
 */
package Uty;

import net.htmlparser.jericho.Element;

/**
 * The attributes of a parsed HTML element.
 */
public class ElementAttribute {

	private Element elemento;

	public ElementAttribute(Element elemento) {
		this.elemento = elemento;
	}

	public boolean contains(String nome) {
		return elemento.getAttributes() != null && elemento.getAttributes().get(nome) != null;
	}

	public String getattr(String nome) {
		return elemento.getAttributeValue(nome);
	}
}
