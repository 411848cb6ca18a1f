/*
 * Builds one dynamic proxy over a chain of table-model layers, so callers see a single object that
 * implements every interface any layer offers. proxyModels creates the named model classes by
 * reflection, each wrapping the one before it. It checks the chain, then registers each layer, the
 * base model and this handler in ifaceMap under every interface they implement. invoke first
 * translates parameters annotated as row or column indices from top-level coordinates into those
 * of the layer that owns the method. It then uses a registered override, or else calls every
 * object registered for the method's declaring interface.
 */
package com.telletro.prop.model.table;

import com.telletro.prop.ReflectionTools;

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

public class SyntheticTableModelImpl implements InvocationHandler, NestedTableModel, RenderableTableModel, StorableTableModel, XTableModel
{
    /**
     * Replaces normal dispatch for one proxy method; invoke checks methodMap before ifaceMap, so
     * an entry here wins over any registered implementation.
     */
    private interface MethodOverride
    {
        Object overrideMethod(Method method, Object proxy, Object[] args);
    }

    /**
     * Maps each interface to the objects that serve it. Slot 0 is the primary whose result is
     * returned; later slots are extra targets added with addl, and invoke calls them too. The key
     * set becomes the proxy's interface list.
     */
    private final Map<Class, Object[]> ifaceMap = new HashMap<Class, Object[]>(100, 0.3f);
    private final Map<Method, MethodOverride> methodMap = new HashMap<Method, MethodOverride>(100, 0.3f);
    /**
     * Layers in wrapping order: index 0 wraps the base model and each later index wraps the one
     * before it, so the last entry is the top.
     */
    private NestedTableModel[] nestedModels;
    private TableModel bottomModel, topModel;
    /**
     * When true, layers are registered bottom first without override, so the lowest layer keeps
     * any interface that several layers share; when false, the top layer keeps it.
     */
    private boolean implsBottomUp;

    public SyntheticTableModelImpl()
    {
    }

    /**
     * Registers obj for cls and, by recursion, for every superinterface and superclass, so one
     * call covers the whole type hierarchy. Only interfaces are stored; classes are just walked.
     * With addl the object is appended as an extra target; otherwise it replaces an existing entry
     * only when override is set. Recursion ends at the null superclass of interfaces and of
     * Object.
     */
    public void addImplementation(final Class cls, final Object obj, final boolean override, final boolean addl)
    {
        if (cls == null)
        {
            return;
        }
        if (cls.isInterface())
        {
            if (addl)
            {
                if (ifaceMap.containsKey(cls))
                {
                    final Object[] o = new Object[1 + ifaceMap.get(cls).length];
                    System.arraycopy(ifaceMap.get(cls), 0, o, 0, ifaceMap.get(cls).length);
                    o[o.length - 1] = obj;
                    ifaceMap.put(cls, o);
                } else
                {
                    ifaceMap.put(cls, new Object[]{obj});
                }
            } else
            {
                if (override || !ifaceMap.containsKey(cls))
                {
                    ifaceMap.put(cls, new Object[]{obj});
                }
            }
            for (final Class iface : cls.getInterfaces())
            {
                addImplementation(iface, obj, override, addl);
            }
            addImplementation(cls.getSuperclass(), obj, override, addl);
        } else
        {
            for (final Class iface : cls.getInterfaces())
            {
                addImplementation(iface, obj, override, addl);
            }
            addImplementation(cls.getSuperclass(), obj, override, addl);
        }
    }

    public void addImplementation(final Object obj, final boolean override, final boolean addl)
    {
        // Registers the runtime class of obj, so every interface it implements is covered; obj
        // must not be null.
        addImplementation(obj.getClass(), obj, override, addl);
    }

    /**
     * Short forms of the five-argument proxyModels; unless given, the summary row is treated as
     * fixed and layers are registered bottom-up.
     */
    public NestedTableModel proxyModels(final TableModel model,
                                        final boolean modelHasSummaryRow, final String[] models)
            throws IllegalArgumentException, SecurityException,
            InstantiationException, IllegalAccessException,
            InvocationTargetException, NoSuchMethodException,
            ClassNotFoundException
    {
        return proxyModels(model, modelHasSummaryRow, true, models, true);
    }

    public NestedTableModel proxyModels(final TableModel model,
                                        final boolean modelHasSummaryRow, final String[] models,
                                        final boolean implsBottomUp) throws IllegalArgumentException,
            SecurityException, InstantiationException,
            IllegalAccessException, InvocationTargetException,
            NoSuchMethodException, ClassNotFoundException
    {
        return proxyModels(model, modelHasSummaryRow, true, models, implsBottomUp);
    }

    public NestedTableModel proxyModels(final TableModel model,
                                        final boolean modelHasSummaryRow,
                                        final boolean fixedSummaryRow, final String[] models)
            throws IllegalArgumentException, SecurityException,
            InstantiationException, IllegalAccessException,
            InvocationTargetException, NoSuchMethodException,
            ClassNotFoundException
    {
        return proxyModels(model, modelHasSummaryRow, fixedSummaryRow,
                models, true);
    }
    /**
     * Proxy built by summary() over the summary table; the getSummaryTableModel override returns
     * it instead of the summarizing layer's own table.
     */
    private TableModel summaryTableModel;

    /**
     * Looks for a summarizing layer with a virtual-column layer somewhere above it. For each such
     * virtual-column layer, it wraps the summary table in its own synthetic proxy with a
     * virtual-column layer. It then registers a wrapper around that proxy as an extra
     * VirtualColumnTableModel target, so virtual-column calls on the main proxy also reach the
     * summary table. It must run after the layers are registered; otherwise the wrapper would
     * become the primary rather than an extra target.
     */
    private void summary() throws SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException, ClassNotFoundException
    {
        TableModel summaryModel = null;
        for (int i = 0; i < nestedModels.length; i++)
        {
            if (nestedModels[i] instanceof SummarizingTableModel)
            {
                summaryModel = nestedModels[i];
            } else
            {
                if (summaryModel != null && nestedModels[i] instanceof VirtualColumnTableModel)
                {
                    summaryTableModel = new SyntheticTableModelImpl().proxyModels(((SummarizingTableModel) summaryModel).getSummaryTableModel(), false, new String[]{VirtualColumnTableModelImpl.class.getName()});
                    this.addImplementation(VirtualColumnTableModel.class, new VirtualColumnTableModelCloneWrapper((VirtualColumnTableModel) summaryTableModel),false,true);
                    methodMap.put(SummarizingTableModel.class.getMethod("getSummaryTableModel"), new MethodOverride()
                    {

                        public Object overrideMethod(final Method method, final Object proxy, final Object[] args)
                        {
                            return summaryTableModel;
                        }
                    });

                }
            }
        }
    }

    /**
     * Builds the layer chain from the class names in models, bottom first, and returns a proxy
     * over it. Each named class needs a public constructor taking (TableModel, boolean); the first
     * layer gets null and receives model later through setModel. Throws IllegalStateException when
     * a layer does not wrap the layer below it.
     */
    public NestedTableModel proxyModels(final TableModel model,
                                        final boolean modelHasSummaryRow,
                                        final boolean fixedSummaryRow, final String[] models,
                                        final boolean implsBottomUp) throws IllegalArgumentException,
            SecurityException, InstantiationException,
            IllegalAccessException, InvocationTargetException,
            NoSuchMethodException, ClassNotFoundException
    {
        this.implsBottomUp = implsBottomUp;
        // The three translation methods and removeRows are answered here rather than by any layer;
        // each uses the primary object of the method's declaring interface as the layer to stop
        // at. The lookup happens at call time, so registering these before the layers exist works.
        methodMap.put(NestedTableModel.class.getMethod(
                "getUnderlyingModelRow", Integer.TYPE), new MethodOverride()
        {

            public Object overrideMethod(final Method method,
                                         final Object proxy, final Object[] args)
            {
                return getUnderlyingModelRow(((Integer) args[0]).intValue(),
                        (NestedTableModel) ifaceMap.get(method
                                .getDeclaringClass())[0]);
            }

        });
        methodMap.put(NestedTableModel.class.getMethod(
                "getOverlyingModelRow", Integer.TYPE), new MethodOverride()
        {

            public Object overrideMethod(final Method method,
                                         final Object proxy, final Object[] args)
            {
                return getOverlyingModelRow(((Integer) args[0]).intValue(),
                        (NestedTableModel) ifaceMap.get(method
                                .getDeclaringClass())[0]);
            }

        });
        methodMap.put(
                NestedTableModel.class.getMethod("getUnderlyingModelColumn",
                        Integer.TYPE), new MethodOverride()
                {

                    public Object overrideMethod(final Method method,
                                                 final Object proxy, final Object[] args)
                    {
                        return getUnderlyingModelColumn(((Integer) args[0])
                                        .intValue(),
                                (NestedTableModel) ifaceMap.get(method
                                        .getDeclaringClass())[0]);
                    }

                });
        methodMap.put(MutableTableModel.class.getMethod("removeRows",int.class,int.class), new MethodOverride()
        {
            public Object overrideMethod(Method method, Object proxy, Object[] args)
            {
                return removeRows((Integer)args[0], (Integer)args[1],(MutableTableModel)ifaceMap.get(method.getDeclaringClass())[0]);
            }
        });
        this.nestedModels = new NestedTableModel[models.length];
        TableModel prior = null;
        // The flag passed to each constructor changes only after a class whose name contains
        // SUMMAR in any case. Example: with three classes where only the second matches,
        // modelHasSummaryRow false and fixedSummaryRow true, the first two get false and the third
        // gets true.
        boolean hasSummary = modelHasSummaryRow && fixedSummaryRow;
        for (int i = 0; i < nestedModels.length; i++)
        {

            prior = (NestedTableModel) Class.forName(models[i])
                    .getConstructor(TableModel.class, Boolean.TYPE)
                    .newInstance(prior, hasSummary);
            nestedModels[i] = (NestedTableModel) prior;
            // Bottom-up registration happens here as each layer is built; top-down registration
            // happens in the loop below, which walks from the top.
            if (implsBottomUp)
            {
                addImplementation(prior, false, false);
            }
            if (models[i].toUpperCase().contains("SUMMAR"))
            {
                hasSummary = fixedSummaryRow;
            }
        }
        // Checks that each layer wraps the one beneath it; index 0 is checked against the base
        // model only after setModel has linked it.
        for (int i = nestedModels.length - 1; i > 0; i--)
        {
            if (!implsBottomUp)
            {
                addImplementation(nestedModels[i], false, false);
            }
            if (nestedModels[i].getModel() != nestedModels[i - 1])
            {
                throw new IllegalStateException(
                        "Models do not chain correctly from "
                                + nestedModels[i] + " to " + nestedModels[i - 1]);
            }
        }
        if (!implsBottomUp)
        {
            addImplementation(nestedModels[0], false, false);
        }
        // With no layers, the base model itself acts as the top and there is no bottom layer to
        // receive setModel.
        if (nestedModels.length > 0)
        {
            this.bottomModel = nestedModels[0];
            this.topModel = nestedModels[nestedModels.length - 1];
        } else
        {
            this.bottomModel = null;
            this.topModel = model;
        }

        summary();

        // Links the base model under the bottom layer, then registers the base model and, last,
        // this object.
        setModel(model);
        if (nestedModels.length > 0 && nestedModels[0].getModel() != model)
        {
            throw new IllegalStateException("Models do not chain correctly from " + nestedModels[0] + " to " + model);
        }
        // The proxy implements every interface in ifaceMap, gathered from all layers, the base
        // model and this object.
        return (NestedTableModel) Proxy.newProxyInstance(
                SyntheticTableModelImpl.class.getClassLoader(), ifaceMap
                .keySet().toArray(new Class[0]), this);
    }

    /**
     * Builds a proxy from whatever was registered with addImplementation, without building a
     * chain; the cast succeeds only if NestedTableModel is among the registered interfaces.
     */
    public NestedTableModel proxyModels()
    {
        return (NestedTableModel) Proxy.newProxyInstance(
                SyntheticTableModelImpl.class.getClassLoader(), ifaceMap
                .keySet().toArray(new Class[0]), this);
    }

    /**
     * Rewrites annotated index arguments in place, then dispatches: a methodMap override first;
     * then Object methods such as toString, which go to this handler because Object is never a
     * key; otherwise all objects registered for the declaring interface.
     */
    public Object invoke(final Object proxy, final Method method,
                         final Object[] args) throws Throwable
    {
        Annotation[][] annotations = parameterAnnotationCache.get(method);
        if (annotations == null)
        {
            annotations = method.getParameterAnnotations();
            parameterAnnotationCache.put(method, annotations);
        }
        for (int i = 0; i < annotations.length; i++)
        {
            for (final Annotation annotation : annotations[i])
            {
                if (annotation.annotationType().equals(TableModelAnnotation.class))
                {
                    final Object arg = args[i];
                    switch (((TableModelAnnotation) annotation).index())
                    {
                        // A Row parameter holds a top-level row; it is translated down through the
                        // layers above the primary object of the declaring interface. Example:
                        // with layers A, B, C (C on top) and a method owned by B, only C's
                        // getUnderlyingModelRow is applied.
                        case Row:
                            args[i] = getUnderlyingModelRow(((Integer) args[i]).intValue(), (TableModel) ifaceMap.get(method.getDeclaringClass())[0]);
                            // A negative translated row means the row has no counterpart below, so
                            // the call is skipped and ReflectionTools.defaultValue for the return
                            // type is returned.
                            if (((Integer) args[i]).intValue() < 0)
                            {
                                System.err.println("Unable to find row index arg[" + i + "]=" + arg);
                                return ReflectionTools.defaultValue(method.getReturnType());
                            }
                            break;
                        case Column:
                            args[i] = getUnderlyingModelColumn(((Integer) args[i]).intValue(), (TableModel) ifaceMap.get(method.getDeclaringClass())[0]);
                            // Same handling for columns, but without the log line.
                            if (((Integer) args[i]).intValue() < 0)
                            {
                                return ReflectionTools.defaultValue(method.getReturnType());
                            }
                            break;
                        default:
                            break;
                    }

                }
            }
        }
        if (methodMap.containsKey(method))
        {
            return methodMap.get(method).overrideMethod(method, proxy, args);
        } else if (!ifaceMap.containsKey(method.getDeclaringClass()))
        {
            if (Object.class.equals(method.getDeclaringClass()))
            {
                return method.invoke(this, args);
            }
            System.err.println("No instance found for "
                    + method.getDeclaringClass() + " to call "
                    + method.getName());
            return null;
        } else
        {
            final Object[] o = ifaceMap.get(method.getDeclaringClass());
            // Extra targets run first, from the last one added down to slot 1, and their results
            // are dropped; only the primary in slot 0 supplies the return value.
            for (int i = o.length - 1; i > 0; i--)
            {
                method.invoke(o[i], args);
            }
            return method.invoke(o[0], args);
        }
    }

    public TableModel getModel()
    {
        return topModel;
    }

    /**
     * With implsBottomUp set, the base model takes over any interface it shares with the layers;
     * otherwise the layers keep it. This object is registered last and with override, so its own
     * interfaces, TableModel among them, resolve to it.
     */
    public void setModel(final TableModel model)
    {
        if (model != null)
        {
            addImplementation(model,implsBottomUp,false);
        }
        if (bottomModel != null)
        {
            ((NestedTableModel) bottomModel).setModel(model);
        }
        addImplementation(this,true,false);
    }

    /**
     * Maps a base-model row upward by applying each layer from the bottom, contextFor included,
     * and stops after it; if contextFor is not in the chain, every layer is applied.
     */
    public int getOverlyingModelRow(int row, final TableModel contextFor)
    {
        for (int i = 0; i < nestedModels.length; i++)
        {
            row = nestedModels[i].getOverlyingModelRow(row);
            if (nestedModels[i] == contextFor)
            {
                break;
            }
        }
        return row;
    }

    /**
     * Removes top-level rows startIdx to endIdx inclusive by mapping each to its base-model row;
     * the null context translates through every layer. If every row maps to itself, the range is
     * passed on in one call. Otherwise the mapped rows are removed one by one, highest first, so
     * each removal leaves the lower indices still to come unchanged. Example: rows 2 and 3 mapping
     * to 7 and 4 are removed as 7, then 4. Returns null.
     */
    public Object removeRows(int startIdx, int endIdx, MutableTableModel contextFor)
    {
        boolean mismatch=false;
        List<Integer>rows = new ArrayList<Integer>();
        for (int i=startIdx;i<=endIdx;i++)
        {
            int ui = getUnderlyingModelRow(i,null);
            rows.add(ui);
            if (i!=ui)mismatch=true;
        }
        if (mismatch)
        {
            // underlying rows are not contiguous; remove them one by one
            Collections.sort(rows);
            Collections.reverse(rows);// high to low
            for (int index : rows)
            {
                contextFor.removeRow(index);
            }
        } else
        {
            contextFor.removeRows(startIdx, endIdx);
        }
        return null;
    }

    /**
     * Maps a top-level column down through the layers above contextFor, starting at the top and
     * excluding contextFor itself; a null context, or one not in the chain, maps through every
     * layer.
     */
    public int getUnderlyingModelColumn(int column, final TableModel contextFor)
    {
        for (int i = nestedModels.length - 1; i >= 0; i--)
        {
            if (nestedModels[i] == contextFor)
            {
                break;
            }
            column = nestedModels[i].getUnderlyingModelColumn(column);
        }
        return column;
    }

    /**
     * Same walk for rows; invoke uses it for Row parameters, and removeRows uses it with a null
     * context.
     */
    public int getUnderlyingModelRow(int row, final TableModel contextFor)
    {
        for (int i = nestedModels.length - 1; i >= 0; i--)
        {
            int oldRow = row;
            if (nestedModels[i] == contextFor)
            {
                break;
            }
            row = nestedModels[i].getUnderlyingModelRow(row);
        }
        return row;
    }
    /**
     * Parameter annotations per proxy method, cached because invoke reads them on every call;
     * synchronized so that concurrent proxy calls can share it.
     */
    private final Map<Method, Annotation[][]> parameterAnnotationCache = Collections.synchronizedMap(new HashMap<Method, Annotation[][]>());

    public JPanel getDebugPanel()
    {
        return null;
    }

    /**
     * Requires the top layer, or the base model when there are no layers, to be a
     * RenderableTableModel.
     */
    public ColumnType getRenderingHint(final int columnIndex)
    {
        return ((RenderableTableModel) topModel).getRenderingHint(columnIndex);
    }

    /**
     * TableModel calls on the proxy resolve to this object and are passed to the top layer, so
     * they see the fully transformed view.
     */
    public int getRowCount(){ return topModel.getRowCount();}
    public int getColumnCount(){ return topModel.getColumnCount();}
    public String getColumnName (int columnIndex){ return topModel.getColumnName(columnIndex);}
    public Class<?> getColumnClass(int columnIndex){ return topModel.getColumnClass(columnIndex);}
    public boolean isCellEditable(int rowIndex, int columnIndex){ return topModel.isCellEditable(rowIndex, columnIndex);}
    public Object getValueAt(int rowIndex, int columnIndex) {
    	if (rowIndex>=0) return topModel.getValueAt(rowIndex, columnIndex);
    	else throw new IllegalArgumentException("rowIndex (" + rowIndex + ") is less than zero.");
    }
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {topModel.setValueAt(aValue, rowIndex, columnIndex); }
    public void addTableModelListener(TableModelListener l){ topModel.addTableModelListener(l);}
    public void removeTableModelListener(TableModelListener l){topModel.removeTableModelListener(l);}
    /**
     * Through the proxy, these three single-argument methods are answered by the overrides
     * registered in proxyModels; only a direct call on this object reaches these bodies.
     */
    public int getUnderlyingModelRow(int row) {
        throw new UnsupportedOperationException();
    }
    public int getOverlyingModelRow(int row) {
        throw new UnsupportedOperationException();
    }
    public int getUnderlyingModelColumn(int column){
        throw new UnsupportedOperationException();
    }

    /**
     * Adds a column on the top layer when it supports it; returns false otherwise.
     */
    public boolean addColumn(final String name, final ColumnType columnType, final String expression)
    {
        if (topModel instanceof RenderableTableModel)
        {
            return ((RenderableTableModel) topModel).addColumn(name, columnType, expression);
        }
        return false;
    }

    public boolean removeColumn(final String name)
    {
        if (topModel instanceof RenderableTableModel)
        {
            return ((RenderableTableModel) topModel).removeColumn(name);
        }
        return false;
    }

    @Override
    public String toString()
    {
        if (topModel != null)
        {
            return topModel.toString();
        }
        return super.toString();
    }

    /**
     * Reads the layout written by toXML: the first child of doc is the synthModel element. A
     * dataModel element restores the base model only when it is the very first child node. The
     * k-th nestedModel element restores the k-th layer from the bottom, so the layers must already
     * exist in their saved order.
     */
    public void fromXML(final Node doc)
    {
        Element synthModel = (Element) doc.getFirstChild();
        if (synthModel == null)
        {
            return;
        }
        final NodeList models = synthModel.getChildNodes();
        if (models.getLength() > 0 && models.item(0).getNodeType() == Node.ELEMENT_NODE)
        {
            Element dataModel = (Element) models.item(0);
            if ("dataModel".equals(dataModel.getTagName()))
            {
                final TableModel m = ((NestedTableModel) bottomModel).getModel();
                if (m instanceof StorableTableModel)
                {
                    ((StorableTableModel) m).fromXML(dataModel);
                }
            }
        }
        int itr = 0;
        for (int i = 0; i < models.getLength(); i++)
        {
            // Non-element nodes such as whitespace text are skipped so they do not shift the
            // count.
            if (models.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
            final Element nestedModel = (Element) models.item(i);
            if ("nestedModel".equals(nestedModel.getTagName()))
            {
                if (nestedModels[itr] instanceof StorableTableModel)
                {
                    ((StorableTableModel) nestedModels[itr]).fromXML(nestedModel);
                }
                // The counter advances even for layers that are not storable, which keeps
                // positions aligned with toXML.
                itr++;
            }
        }
    }

    /**
     * Writes a synthModel element holding one dataModel element for the base model and one
     * nestedModel element per layer, bottom first. doc must belong to a document, since a Document
     * node has no owner document.
     */
    public void toXML(final Node doc)
    {
        final Element synthModel = doc.getOwnerDocument().createElement("synthModel");
        doc.appendChild(synthModel);
        final Element dataModel = doc.getOwnerDocument().createElement("dataModel");
        synthModel.appendChild(dataModel);
        final TableModel m = ((NestedTableModel) bottomModel).getModel();
        if (m instanceof StorableTableModel)
        {
            ((StorableTableModel) m).toXML(dataModel);
        }
        // An element is written even for layers that are not storable, so fromXML can match
        // elements to layers by position.
        for (TableModel tm : nestedModels)
        {
            final Element nestedModel = doc.getOwnerDocument().createElement("nestedModel");
            synthModel.appendChild(nestedModel);
            if (tm instanceof StorableTableModel)
            {
                ((StorableTableModel) tm).toXML(nestedModel);
            }
        }
    }

    public Object getLastValueAt(int rowIndex, int columnIndex)
    {
        return null;
    }

    /**
     * Only the bottom layer is told; with no layers, nothing happens.
     */
    public void setUseSocketTableModelListener(boolean use)
    {
        if (bottomModel != null && bottomModel instanceof XTableModel)
        {
            ((XTableModel)bottomModel).setUseSocketTableModelListener(use);
        }
    }
}
