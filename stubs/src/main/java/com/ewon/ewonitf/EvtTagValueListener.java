/*
 * Stand-in for the eWON Flexy device's Java toolkit: not eWON's code.
 * DefaultEventHandler calls callTagChanged() when the tag's value changes.
 */
package com.ewon.ewonitf;

public abstract class EvtTagValueListener {

	private TagControl tag = new TagControl();

	public void setTagName(String tagName) {
		tag.setTagName(tagName);
	}

	public double getTagValueAsDouble() {
		try {
			return tag.getTagValueAsDouble();
		} catch (EWException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	public abstract void callTagChanged();
}
