/*
 * Builds a stack of table models from class names and exposes them as one dynamic proxy
 * implementing every interface that any layer, the data model or this handler provides. Each layer
 * is constructed over the one below it, and the bottom layer is wired to the supplied data model.
 * ifaceMap records which objects answer each interface, and methodMap holds methods that are
 * answered here instead. On each proxy call, invoke first rewrites row and column arguments marked
 * with TableModelAnnotation into the coordinates of the layer that will handle the call, then
 * dispatches. Plain TableModel calls on this handler go to the top layer, and state is saved to
 * and restored from XML one layer at a time.
 */
package com.altemex.util.model.table;

import com.altemex.util.ReflectionTools;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SyntheticTableModelImpl implements InvocationHandler, NestedTableModel, RenderableTableModel, StorableTableModel, XTableModel {
	
	/**
	 * Maps each interface to the objects that implement it. The result of index 0 is what a proxy
	 * call returns; any later entries are called only for their side effects.
	 */
	private final Map<Class<?>, Object[]> ifaceMap = new HashMap<Class<?>, Object[]>(100,0.3f);
	/**
	 * Methods listed here are answered by their override and never reach ifaceMap dispatch. Row
	 * and column arguments are still translated first.
	 */
	private final Map<Method, MethodOverride> methodMap = new HashMap<Method, MethodOverride>(100,0.3f);
	
	private interface MethodOverride {
		public Object overrideMethod(Method meth, Object proxy, Object[] args);
	}
	
	/**
	 * Ordered bottom to top: index 0 wraps the data model, and each later entry wraps the one
	 * before it.
	 */
	private NestedTableModel[] nestedModels;
	private TableModel bottomModel;
	private TableModel topModel;
	/**
	 * Decides which registration wins for a shared interface, because the first object registered
	 * without override keeps the entry. When true, lower layers win; when false, upper layers win.
	 */
	private boolean implsBottomUp;
	private TableModel summaryTableModel;
	
	/**
	 * Walks cls, its superinterfaces and its superclasses, registering obj for each interface
	 * reached; a class itself is never a key. With addl set, obj is appended to an existing entry.
	 * Otherwise it replaces the entry only when override is set or the interface is new. Recursion
	 * stops at null, which is the superclass of both interfaces and Object.
	 */
	public void addImplementation(Class<?> cls, Object obj, boolean override, boolean addl){
		if(cls != null){
			if(cls.isInterface()){
				if(addl && ifaceMap.containsKey(cls)){
					Object[] o = new Object[1+ifaceMap.get(cls).length];
					System.arraycopy(ifaceMap.get(cls), 0, o, 0, ifaceMap.get(cls).length);
					o[o.length-1] = obj;
					ifaceMap.put(cls, o);	
				} else if(override || !ifaceMap.containsKey(cls)){
					ifaceMap.put(cls, new Object[]{obj});
				}
				for(Class<?> i: cls.getInterfaces()){
					addImplementation(i, obj, override, addl);
				}
				addImplementation(cls.getSuperclass(), obj, override, addl);
			} else {
				for(Class<?> i: cls.getInterfaces()){
					addImplementation(i, obj, override, addl);
				}
				addImplementation(cls.getSuperclass(), obj, override, addl);
			}
		}
	}
		
	public void addImplementation(Object obj, boolean override, boolean addl){
		addImplementation(obj.getClass(), obj, override, addl);
	}
	
	/**
	 * Uses useSummary true and implsBottomUp true.
	 */
	public NestedTableModel proxyModels(TableModel topModel, boolean supportsSummary, String[] classNames) throws IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
		return proxyModels(topModel, supportsSummary, true, classNames, true);
	}

	public NestedTableModel proxyModels(TableModel topModel, boolean supportsSummary, String[] classNames, boolean implsBottomUp) throws IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
		return proxyModels(topModel, supportsSummary, true, classNames, implsBottomUp);
	}
	
	public NestedTableModel proxyModels(TableModel topModel, boolean supportsSummary, boolean useSummary, String[] classNames) throws IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
		return proxyModels(topModel, supportsSummary, useSummary, classNames, true);
	}

	/**
	 * Scans the layers bottom to top, remembering the latest SummarizingTableModel. Each
	 * VirtualColumnTableModel found above one gets a separate one-layer proxy over that model's
	 * summary table, which is stored in summaryTableModel. A wrapper around it is appended as an
	 * extra VirtualColumnTableModel implementation, so virtual column calls reach both tables.
	 * getSummaryTableModel is overridden to return the field, so the last proxy built is the one
	 * reported.
	 */
	private void summary() throws SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException, ClassNotFoundException {
		TableModel smm = null;
		for(int i=0;i<nestedModels.length;++i){
			if(nestedModels[i] instanceof SummarizingTableModel){
				smm = nestedModels[i];
			} else if (smm!=null && nestedModels[i] instanceof VirtualColumnTableModel){
				summaryTableModel = (TableModel)new SyntheticTableModelImpl().proxyModels(((SummarizingTableModel)smm).getSummaryTableModel(), false, new String[]{VirtualColumnTableModelImpl.class.getName()});
				this.addImplementation(VirtualColumnTableModel.class, new VirtualColumnTableModelCloneWrapper( (VirtualColumnTableModel)summaryTableModel), false, true);
				
				methodMap.put(((Class<SummarizingTableModel>)SummarizingTableModel.class).getMethod("getSummaryTableModel"), new MethodOverride(){
				
					public Object overrideMethod(Method meth, Object proxy, Object[] args) {
						return summaryTableModel;
					}
					
				});
				
			}
		}
	}
	
	/**
	 * Precondition: every class must have a public (TableModel, boolean) constructor. The first
	 * layer receives null as its underlying model and is connected to the data model later by
	 * setModel. The closures below look up the first implementer of the method's declaring
	 * interface as the stop point for translation, so they read ifaceMap only at call time.
	 */
	public NestedTableModel proxyModels(TableModel topModel, boolean supportsSummary, boolean useSummary, String[] classNames, boolean implsBottomUp) throws IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException{
		
		this.implsBottomUp = implsBottomUp;
		
		methodMap.put(((Class<NestedTableModel>)NestedTableModel.class).getMethod("getUnderlyingModelRow", Integer.TYPE), new MethodOverride(){
			
			public Object overrideMethod(Method meth, Object proxy, Object[] args) {
				return getUnderlyingModelRow(((Integer)args[0]).intValue(), (NestedTableModel)ifaceMap.get(meth.getDeclaringClass())[0]);
			}
			
		});
		
		methodMap.put(((Class<NestedTableModel>)NestedTableModel.class).getMethod("getOverlyingModelRow", Integer.TYPE), new MethodOverride(){

			public Object overrideMethod(Method meth, Object proxy, Object[] args) {
				return getOverlyingModelRow(((Integer)args[0]).intValue(), (NestedTableModel)ifaceMap.get(meth.getDeclaringClass())[0]);
			}
			
		});
		
		methodMap.put(((Class<NestedTableModel>)NestedTableModel.class).getMethod("getUnderlyingModelColumn", Integer.TYPE), new MethodOverride(){

			public Object overrideMethod(Method meth, Object proxy, Object[] args) {
				return getUnderlyingModelColumn(((Integer)args[0]).intValue(), (NestedTableModel)ifaceMap.get(meth.getDeclaringClass())[0]);
			}
			
		});
		
		methodMap.put(((Class<MutableTableModel>)MutableTableModel.class).getMethod("removeRows", Integer.TYPE, Integer.TYPE), new MethodOverride(){

			public Object overrideMethod(Method meth, Object proxy, Object[] args) {
				return removeRows(((Integer)args[0]).intValue(), ((Integer)args[1]).intValue(), (MutableTableModel)ifaceMap.get(meth.getDeclaringClass())[0]);
			}
			
		});
		
		nestedModels = new NestedTableModel[classNames.length];
		
		TableModel last = null;
		
		boolean summarizing = supportsSummary && useSummary;
		
		// Each layer is built over the previous one; summarizing is passed to every layer.
		for(int i=0;i<nestedModels.length;++i){
			nestedModels[i] = (NestedTableModel)Class.forName(classNames[i]).getConstructor(TableModel.class, Boolean.TYPE).newInstance(last, summarizing);
			last = (TableModel)nestedModels[i];
			if(implsBottomUp){
				addImplementation(last, false, false);
			}
			classNames[i].toUpperCase().contains("SUMMAR");
		}

		// Checks that each layer wraps the layer beneath it. When implsBottomUp is false, layers
		// are registered top down here, so upper layers take shared interfaces.
		for(int i=nestedModels.length-1;i>0;--i){
			if(!implsBottomUp){
				addImplementation(nestedModels[i], false, false);
			}
			if(nestedModels[i].getModel() != nestedModels[i-1])
				throw new IllegalStateException("Models do not chain correctly from " + nestedModels[i] + " to " + nestedModels[i-1]);
		}
		
		if(!implsBottomUp){
			addImplementation(nestedModels[0], false, false);
		}
		
		if(nestedModels.length>0){
			bottomModel = nestedModels[0];
			this.topModel = nestedModels[nestedModels.length-1];
		} else {
			bottomModel = null;
			this.topModel = topModel;
		}
		
		// Must run after the layers are registered, because it appends to existing
		// VirtualColumnTableModel entries.
		summary();

		// The data model is registered with override equal to implsBottomUp, so under bottom-up
		// order it displaces the layers for shared interfaces. This handler is then registered
		// with override on all of its own interfaces.
		setModel(topModel);
		
		if(nestedModels.length>0 && nestedModels[0].getModel()!=topModel)
			throw new IllegalStateException("Models do not chain correctly from " + nestedModels[0] + " to " + topModel);
		
		// Every interface collected in ifaceMap becomes an interface of the proxy.
		return (NestedTableModel)Proxy.newProxyInstance(SyntheticTableModelImpl.class.getClassLoader(), ifaceMap.keySet().toArray(new Class[0]), this);
	}
	
	/**
	 * Builds a proxy from whatever addImplementation has registered so far. ifaceMap must contain
	 * NestedTableModel or the cast fails.
	 */
	public NestedTableModel proxyModels(){
		return (NestedTableModel)Proxy.newProxyInstance(SyntheticTableModelImpl.class.getClassLoader(), ifaceMap.keySet().toArray(new Class[0]), this);
	}
	
	/**
	 * Shared between threads via a synchronized map. A race only recomputes the same annotations.
	 */
	private final Map<Method, Annotation[][]> parameterAnnotationCache = Collections.synchronizedMap(new HashMap<Method, Annotation[][]>());

	/**
	 * The args array is rewritten in place, so overrides and targets receive the translated
	 * indices. A row or column that maps below zero ends the call early with the return type's
	 * default value; only rows also log the failure.
	 */
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		
		Annotation[][] aa = parameterAnnotationCache.get(method);
		if(aa == null){
			aa = method.getParameterAnnotations();
			parameterAnnotationCache.put(method, aa);
		}
		
		for(int i=0;i<aa.length;++i){
			for(Annotation a: aa[i]){
				if(a.annotationType().equals(TableModelAnnotation.class)){
					Object arg = args[i];
					switch(((TableModelAnnotation)a).index()){
					case Row:
						args[i] = getUnderlyingModelRow(((Integer)args[i]).intValue(), (TableModel)ifaceMap.get(method.getDeclaringClass())[0]);
						if(((Integer)args[i]).intValue()<0){
							System.err.println("Unable to find row index arg[" + i + "]=" + arg);
							return ReflectionTools.defaultValue(method.getReturnType());
						}
						break;
					case Column:
						args[i] = getUnderlyingModelColumn(((Integer)args[i]).intValue(), (TableModel)ifaceMap.get(method.getDeclaringClass())[0]);
						if(((Integer)args[i]).intValue()<0){
							return ReflectionTools.defaultValue(method.getReturnType());
						}
						break;
					}
				}
			}
		}
		
		// Overrides take precedence over any registered implementer.
		if(methodMap.containsKey(method)){
			return methodMap.get(method).overrideMethod(method, proxy, args);
		} else {
			
			if(!ifaceMap.containsKey(method.getDeclaringClass())){
				// Object methods such as equals, hashCode and toString run on this handler when no
				// implementer exists.
				if(Object.class.equals(method.getDeclaringClass())){
					return method.invoke(this, args);
				}
				System.err.println("No instance found for " + method.getDeclaringClass() + " to call " + method.getName());
				return null;
			}
			
			Object[] o = ifaceMap.get(method.getDeclaringClass());
				
			// Extra implementers are called from the last down to index 1 and their results are
			// discarded; index 0 runs last and its result is returned.
			for(int i=o.length-1;i>0;--i){
				method.invoke(o[i], args);
			}
			
			return method.invoke(o[0], args);
		}
		
	}

	/**
	 * Returns the top layer, or the data model itself when no layer classes were given.
	 */
	public TableModel getModel() {
		return topModel;
	}

	/**
	 * When there are no layers, the data model is registered but not wired to anything.
	 */
	public void setModel(TableModel earlyModel) {
		if(earlyModel != null){
			addImplementation(earlyModel, implsBottomUp, false);
		}
		if(bottomModel != null){
			((NestedTableModel)bottomModel).setModel(earlyModel);
		}
		addImplementation(this, true, false);
	}

	/**
	 * Walks bottom up and includes m's own mapping, so the result is in m's output coordinates.
	 * When m is not a layer, the row passes through the whole stack.
	 */
	public int getOverlyingModelRow(int row, TableModel m) {
		for(int i=0;i<nestedModels.length;++i){
			row = nestedModels[i].getOverlyingModelRow(row);
			if(nestedModels[i] == m) break;
		}
		return row;
	}

	/**
	 * Every view row is mapped to the bottom data model's coordinates. If none moved, one range
	 * call suffices. Otherwise rows are removed one at a time in descending order, so earlier
	 * removals do not shift later ones. For example, rows 0 and 1 mapping to 4 and 2 remove 4,
	 * then 2. When startIndex exceeds endIndex, nothing is mapped and the range call is made as
	 * given.
	 */
	public Object removeRows(int startIndex, int endIndex, MutableTableModel mtm) {
		
		boolean allEqual = true;
		List<Integer> indices = new ArrayList<Integer>();
		
		for(int i=startIndex;i<=endIndex;++i){
			int ui = getUnderlyingModelRow(i, null);
			indices.add(ui);
			if(i!=ui) allEqual = false;
		}
		
		if(allEqual){
			
			mtm.removeRows(startIndex, endIndex);
			
		} else {
			
			Collections.sort(indices);
			Collections.reverse(indices);
			
			for(int row: indices){
				mtm.removeRow(row);
			}
			
		}
		
		return null;
		
	}

	/**
	 * Walks top down and stops before applying m's mapping, giving a column in m's output
	 * coordinates. A null m translates through every layer.
	 */
	public int getUnderlyingModelColumn(int column, TableModel m) {
		for(int i=nestedModels.length-1;i>=0;--i){
			if(nestedModels[i] == m) break;
			column = nestedModels[i].getUnderlyingModelColumn(column);
		}
		return column;
	}

	/**
	 * For layers [A, B, C] with m = B, only C's mapping is applied, and the loop breaks at B. With
	 * null, the row reaches the data model's coordinates.
	 */
	public int getUnderlyingModelRow(int row, TableModel m) {
		for(int i=nestedModels.length-1;i>=0;--i){
			int oRow = row;
			if(nestedModels[i] == m) break;
			row = nestedModels[i].getUnderlyingModelRow(row);
		}
		return row;
	}

	public JPanel getDebugPanel() {
		return null;
	}

	/**
	 * Throws ClassCastException if the top model is not a RenderableTableModel.
	 */
	public ColumnType getRenderingHint(int column) {
		return ((RenderableTableModel)topModel).getRenderingHint(column);
	}

	public int getRowCount() {
		return topModel.getRowCount();
	}

	public int getColumnCount() {
		return topModel.getColumnCount();
	}

	public String getColumnName(int columnIndex) {
		return topModel.getColumnName(columnIndex);
	}

	public Class<?> getColumnClass(int columnIndex) {
		return topModel.getColumnClass(columnIndex);
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return topModel.isCellEditable(rowIndex, columnIndex);
	}

	/**
	 * Negative rows are rejected here rather than passed to the top model.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		
		if(rowIndex<0)
			throw new IllegalArgumentException("rowIndex (" + rowIndex + ") is less than zero.");

		return topModel.getValueAt(rowIndex, columnIndex);
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		topModel.setValueAt(aValue, rowIndex, columnIndex);
	}

	public void addTableModelListener(TableModelListener l) {
		topModel.addTableModelListener(l);
	}

	public void removeTableModelListener(TableModelListener l) {
		topModel.removeTableModelListener(l);
	}

	/**
	 * The single-argument mapping methods are meant to be reached only through the proxy, where
	 * methodMap overrides replace them; a direct call throws.
	 */
	public int getUnderlyingModelRow(int row) {
		throw new UnsupportedOperationException();
	}

	public int getOverlyingModelRow(int row) {
		throw new UnsupportedOperationException();
	}

	public int getUnderlyingModelColumn(int column) {
		throw new UnsupportedOperationException();
	}

	public boolean addColumn(String columnName, ColumnType cType, String func) {
		if(topModel instanceof RenderableTableModel){
			return ((RenderableTableModel)topModel).addColumn(columnName, cType, func);
		}
		return false;
	}

	public boolean removeColumn(String columnName) {
		if(topModel instanceof RenderableTableModel){
			return ((RenderableTableModel)topModel).removeColumn(columnName);
		}
		return false;
	}
	
	public String toString(){
		if(topModel!=null){
			return topModel.toString();
		} else {
			return super.toString();
		}
	}

	/**
	 * Expects doc's first child to be a synthModel element. Its first child is restored into the
	 * data model only when that child is an element named dataModel. nestedModel elements are
	 * matched to layers by their order among nestedModel elements. More such elements than layers
	 * would index past nestedModels.
	 */
	public void fromXML(Node doc) {
		Element synthModel = (Element)doc.getFirstChild();
		if(synthModel==null) return;
		
		NodeList models = synthModel.getChildNodes();
		
		if(models.getLength()>0 && models.item(0).getNodeType() == Node.ELEMENT_NODE){
			Element dataModel = (Element)models.item(0);
			if ("dataModel".equals(dataModel.getTagName())) {				
				TableModel m = ((NestedTableModel)bottomModel).getModel();		
				if(m instanceof StorableTableModel){
					((StorableTableModel)m).fromXML(dataModel);
				}
			}
		}
		
		int itr = 0;	
		for(int i=0; i<models.getLength(); ++i){
			if(models.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
			Element nestedModel = (Element)models.item(i);
			if ("nestedModel".equals(nestedModel.getTagName())) {
				if(nestedModels[itr] instanceof StorableTableModel){
					((StorableTableModel)nestedModels[itr]).fromXML(nestedModel);
				}
				++itr;
			}
		}
	}

	/**
	 * doc must be a node inside a document, since a Document's owner document is null, and
	 * bottomModel must be set. An element is written for every layer, empty for non-storable ones,
	 * so positions stay aligned with the counter in fromXML.
	 */
	public void toXML(Node doc) {

		Element synthModel = doc.getOwnerDocument().createElement("synthModel");
		doc.appendChild(synthModel);

		Element dataModel = doc.getOwnerDocument().createElement("dataModel");
		synthModel.appendChild(dataModel);
		
		TableModel m = ((NestedTableModel)bottomModel).getModel();		
		if(m instanceof StorableTableModel){
			((StorableTableModel)m).toXML(dataModel);
		}
		
		for(TableModel tm: nestedModels){
			
			Element nestedModel = doc.getOwnerDocument().createElement("nestedModel");
			synthModel.appendChild(nestedModel);
			
			if(tm instanceof StorableTableModel){
				((StorableTableModel)tm).toXML(nestedModel);
			}
		}
	}

	public Object getLastValueAt(int rowIndex, int columnIndex) {
		return null;
	}

	/**
	 * Only the bottom layer receives this setting, and only when it is an XTableModel.
	 */
	public void setUseSocketTableModelListener(boolean useListener) {
		if(bottomModel!=null && bottomModel instanceof XTableModel){
			((XTableModel)bottomModel).setUseSocketTableModelListener(useListener);
		}
	}

}
