/*
 * Collects, once at construction, the elements with a given tag name inside a form whose type
 * attribute matches tipo, ignoring case.
 */
package Uty;

import java.util.ArrayList;
import java.util.List;

import net.htmlparser.jericho.Element;

/**
 * The elements named tag inside a form whose type attribute is tipo.
 */
public class FormFields {

	private Element form;
	private String tag;
	private String tipo;
	private List<Element> elementi;

	public FormFields(Element form, String tag, String tipo) {
		this.form = form;
		this.tag = tag;
		this.tipo = tipo;
		genelementi();
	}

	public void genelementi() {
		elementi = new ArrayList<>();
		for (Element e : form.getAllElements(tag)) {
			if (tipo.equalsIgnoreCase(e.getAttributeValue("type"))) {
				elementi.add(e);
			}
		}
	}

	public List<Element> getElementi() {
		return elementi;
	}

	/**
	 * Changing tipo does not rebuild the list: genelementi must be called again.
	 */
	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
}
