/*
 * Tests the filter classes of this package. A nested AND filter with Double and Integer operands
 * is written into a DOM with toXML, turned into text, parsed back and read with fromXML, and must
 * keep its operand types, operators and filtering results. Another test saves filters holding a
 * Timestamp, a BigDecimal, a list-carrying Comparable and a set with a list in it, and reads back
 * only some of those values. Further tests check XOR over two child filters and that
 * NestingFilterForm keeps the boolean operator of the filter it is built from.
 */
package com.telletro.prop.gui.filter;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FilterXmlTest {

	@Test
	public void nestingFilterWithNumberOperandsSurvivesXml() throws Exception {
		NestingFilterImpl and = new NestingFilterImpl(BooleanOperator.Type.AND);
		and.addFilter(new FilterImpl(Double.valueOf(2.5), FilterImpl.ComparisonOperator.GreaterThan));
		and.addFilter(new FilterImpl(Integer.valueOf(10), FilterImpl.ComparisonOperator.LessThan));

		DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document doc = db.newDocument();
		Element root = doc.createElement("filter-root");
		doc.appendChild(root);
		// toXML appends its output under the given element, and the same parent element is later
		// handed to fromXML to read it back.
		and.toXML(root);
		StringWriter xml = new StringWriter();
		// The identity transformer writes the DOM out as text, so operand types must survive a
		// real text round trip and not only a DOM tree.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));

		Document back = db.parse(new ByteArrayInputStream(xml.toString().getBytes("UTF-8")));
		NestingFilterImpl read = new NestingFilterImpl();
		read.fromXML(back.getDocumentElement());

		assertEquals(2, read.getFilters().size());
		FilterImpl first = (FilterImpl) read.getFilters().get(0);
		assertEquals(Double.valueOf(2.5), first.getOperand());
		assertEquals(FilterImpl.ComparisonOperator.GreaterThan, first.getOperator());
		assertEquals(Integer.valueOf(10), read.getFilters().get(1).getOperand());
		// Tracing the AND filter: 5.0 is above 2.5 and below 10, so it passes. 2.0 fails the
		// GreaterThan child, and 12 fails the LessThan child.
		assertTrue(read.passesFilter(5.0));
		assertFalse(read.passesFilter(2.0));
		assertFalse(read.passesFilter(12));
	}

	/** a comparable value that carries a list */
	static class Tagged implements Comparable<Tagged>, Serializable {
		/**
		 * A mutable list field gives this operand state beyond what compareTo looks at.
		 */
		final List<String> tags = new ArrayList<String>(asList("x"));
		/**
		 * Every Tagged compares as equal to every other, so it is usable as a Comparable operand
		 * whatever its contents.
		 */
		public int compareTo(Tagged o) {
			return 0;
		}
	}

	@Test
	public void savedFiltersLoadOnlyTheValuesTheyCompare() throws Exception {
		NestingFilterImpl saved = new NestingFilterImpl(BooleanOperator.Type.AND);
		saved.addFilter(new FilterImpl(new Timestamp(5), FilterImpl.ComparisonOperator.Equal));
		saved.addFilter(new SimpleFilterImpl(new HashSet<Object>(asList(new BigDecimal("1.5")))));
		saved.addFilter(new FilterImpl(new Tagged(), FilterImpl.ComparisonOperator.Equal));
		saved.addFilter(new SimpleFilterImpl(new HashSet<Object>(asList(asList("x")))));
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("filter-root");
		doc.appendChild(root);
		saved.toXML(root);

		// This read uses the same DOM element with no text step, so the values below show what
		// fromXML loads back.
		NestingFilterImpl read = new NestingFilterImpl();
		read.fromXML(root);
		assertEquals(new Timestamp(5), read.getFilters().get(0).getOperand());
		assertTrue(read.getFilters().get(1).passesFilter(new BigDecimal("1.5")));
		// The Tagged operand does not come back, and the filter reads it as null.
		assertNull(read.getFilters().get(2).getOperand());
		// The set element that was a list is not restored, so a list equal to the saved one no
		// longer passes.
		assertFalse(read.getFilters().get(3).passesFilter(asList("x")));
	}

	@Test
	public void xorPassesWhatPassesExactlyOneChild() {
		NestingFilterImpl xor = new NestingFilterImpl(BooleanOperator.Type.XOR);
		xor.addFilter(new FilterImpl(Integer.valueOf(45), FilterImpl.ComparisonOperator.GreaterThan));
		xor.addFilter(new FilterImpl(Integer.valueOf(500), FilterImpl.ComparisonOperator.LessThan));
		// 2000 passes only GreaterThan 45, and 10 passes only LessThan 500, so each passes exactly
		// one child. 100 passes both, so XOR rejects it.
		assertTrue(xor.passesFilter(2000));
		assertTrue(xor.passesFilter(10));
		assertFalse(xor.passesFilter(100));
		// String operands compare in natural order, so "a" is less than "m".
		assertTrue(new FilterImpl("m", FilterImpl.ComparisonOperator.LessThan).passesFilter("a"));
	}

	@Test
	public void formKeepsTheOperatorOfTheFilter() throws Exception {
		NestingFilterForm form = NestingFilterForm.filterToForm(new NestingFilterImpl(BooleanOperator.Type.AND));
		// The operator must survive filterToForm followed by formToFilter.
		assertEquals(BooleanOperator.Type.AND, ((NestingFilterImpl) form.formToFilter(Double.class)).getOperatorName());
	}
}
