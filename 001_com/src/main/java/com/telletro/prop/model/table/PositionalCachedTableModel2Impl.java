/*
 * Mirrors a source table model into a local cache of rows and delivers cell changes to listeners
 * from a background daemon thread. Cell UPDATE events become queued Update entries, while insert,
 * delete and whole-table events change the cached rows at once, after first firing whatever is
 * queued. The run loop waits for queued entries, takes the model's lock, and either fires each
 * cell change or writes a whole batch and fires one coarse event. One state field, guarded by
 * stateLock, lets only one of init, insert, delete, draining or suspension work at a time. oldRows
 * keeps each cell's previous value for getLastValueAt, and Update objects are reused through a
 * free list.
 */
package com.telletro.prop.model.table;

import com.telletro.prop.Random;
import com.telletro.prop.rmi.CompressedObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

@SuppressWarnings("nls")
public class PositionalCachedTableModel2Impl extends XAbstractTableModel implements PositionalCachedTableModel, Runnable {
  
  /**
   * Ready is the only state from which insert, delete, the drain loop and suspend proceed; init
   * also starts from Suspended and puts that state back when done.
   */
  private enum State { Ready, Clearing, Mutating, Initializing, Suspended }
  
  
  /**
   * Current value of each cell, indexed by row and then column; init, insert and delete keep it
   * the same length as oldRows.
   */
  private final List<Object[]> rows = new ArrayList<Object[]>(1000);
  /**
   * The value each cell held before its latest applied update; it starts as null for rows built by
   * init or insert.
   */
  private final List<Object[]> oldRows = new ArrayList<Object[]>(1000);
  /**
   * Update equality and hashing use only the cell, so the set holds at most one pending value per
   * cell. Its monitor also guards firstUpdateTime and is what the drain thread waits on.
   */
  private final Set<Update> updates = Collections.synchronizedSet(new HashSet<Update>(50000, 1/4f));
 
  private int columnCount = 0;
  
  private String[] columnNames = new String[0];
  
  private RenderableTableModel.ColumnType[] renderingHints = new RenderableTableModel.ColumnType[0];
  
  private Class<?>[] columnClasses = new Class[0];
  
  /**
   * For each column, the lowest and highest row written in a full-update pass; init sizes both
   * arrays to the column count.
   */
  private int[] firstRowUpdated;
  private int[] lastRowUpdated;
  
  /**
   * When true, run never takes the batch path, so every queued update is fired one cell at a time.
   */
  private boolean noBatch;
  
  public boolean getNoBatch() { return noBatch; }
  public void setNoBatch(boolean b) { noBatch = b; }
  

  /**
   * In milliseconds; once the oldest queued update is older than this, run always writes the whole
   * batch and fires a single data-changed event.
   */
  private long maxLatency = 10000L;
   
  public long getMaxLatency() { return maxLatency; }
  public void setMaxLatency(long latency) { maxLatency = latency; }

  
  /**
   * Guards freeUpdates, a stack of spare Update objects chained through their next field.
   */
  private final Object freeUpdateLock = new Object();
  private Update freeUpdates = null;
  
  /**
   * Pops a spare Update when one is available, otherwise allocates one; init also resets the
   * timestamp, so a reused entry's age counts from now.
   */
  private Update newUpdate(int x, int y, Object value) {
    synchronized (freeUpdateLock) {
      if (freeUpdates == null) return new Update(x,y,value);
      Update u = freeUpdates;
      freeUpdates = freeUpdates.next;
      u.init(x,y,value);
      return u;
    }
  }
  
  /**
   * A pushed Update must no longer sit in the updates set, because reusing it changes the cell its
   * hash depends on.
   */
  private void freeUpdate(Update u) {
    synchronized (freeUpdateLock) {
      u.next = freeUpdates;
      freeUpdates = u;
    }
  }
  
  /**
   * Mutable cell coordinate, with x as the row and y as the column.
   */
  private static final class Point { 
    
    private int x; 
    private int y;
       
    public Point() {
    }
    
    public void init(int x, int y) {
      this.x = x;
      this.y = y;
    }
    
    public Point(int x, int y) { 
      this.x = x;
      this.y = y;
    }
    
    public int getX() { return x; } 
    public int getY() { return y; }
    
    @Override
    public boolean equals(Object obj) { 
      // The argument is cast to Point without a check, so it must be a Point.
      if ((((Point)obj).x == x) && (((Point)obj).y == y)) return true;
      return false;
    }
    
    @Override
    public int hashCode() { 
      // Adds the low 16 bits of each coordinate, then shifts left by 4; for example (2,3) gives
      // 5<<4 = 80, the same as (3,2).
      int val = (((x) & 0x0000FFFF) + ((y) & 0x0000FFFF)) << 4;
      return val; 
    } 
  }
  
  

  /**
   * One pending cell value plus its creation time; two entries for the same cell count as equal
   * whatever their values.
   */
  private static final class Update {
        
    private Point point = new Point();
    private Object value = null;
    public Update next;
    /**
     * Milliseconds at construction or reuse; feeds firstUpdateTime and the age warnings.
     */
    private long time;
    public Update(int x, int y, Object value) {
      point.init(x,y);
      this.value = value;
      time = System.currentTimeMillis();
    }
    
    public void init(int x, int y, Object value) {
      point.init(x,y);
      this.value = value;
      time = System.currentTimeMillis();
    }
    
    @Override
    public int hashCode() { return point.hashCode(); } 
    
    @Override
    public boolean equals(Object obj) { return point.equals(((Update)obj).point); }
    
    public Point getPoint() { return point; }
    public Object getValue() { return value; }
    public long getTime() { return time; }
    
   
  }
  
  private final Thread thread;
  
  public Thread getThread() { return thread; }
  
  /**
   * The drain thread starts before setModel and waits on the empty updates set until something is
   * queued. As a daemon it does not keep the JVM running.
   */
  public PositionalCachedTableModel2Impl(TableModel model, boolean summaryRow) {
    super(null, summaryRow);
    this.thread = new Thread(this, "PositionalCache");
    this.thread.setPriority(Thread.NORM_PRIORITY - 1);
    this.thread.setDaemon(true);
    this.thread.start();
    setModel(model);
  }

  @Override
  public int getRowCount() {
    return rows.size();
  }

  public RenderableTableModel.ColumnType getRenderingHint(int columnIndex) {
    return renderingHints[columnIndex];
  }

  
 
  @Override
  public Class<?> getColumnClass(int columnIndex) {
    return columnClasses[columnIndex];
  }

  @Override
  public String getColumnName(int columnIndex) {
    return columnNames[columnIndex];
  }

  @Override
  public int getColumnCount() {
    return columnCount;
  }

  
  private final Object stateLock = new Object();
  private State state = State.Ready;
  
  private long lastOutput = 0L;
  
  /**
   * Runs only from Ready or Suspended. It fires queued updates against the old cache, then
   * rebuilds rows and column metadata from the current model, and finally restores the state it
   * started from.
   */
  private void init() {
    
    Update[] remainingUpdates = new Update[0];
    
    State initialState = null;
    
    synchronized (stateLock) { 
      while (!(State.Ready.equals(state) || State.Suspended.equals(state))) {
        try { stateLock.wait(); } catch (InterruptedException e) {  e.printStackTrace(); }
      }
      initialState = state;
      state = State.Initializing;
    }
    
    try {
      
      final int count;
      
      synchronized (updates) {
        count = updates.size();
        remainingUpdates = updates.toArray(remainingUpdates);
        updates.clear();
        firstUpdateTime = 0L;
      }
      
      // Pending values go to the old cache before it is discarded. Out-of-range entries are put
      // back in the queue by fireUpdates and survive the rebuild.
      int doneCount = fireUpdates(remainingUpdates, count);
      
      if (doneCount < count) {
        System.err.println("Lost "+(count - doneCount)+" updates firing an init");
      } 
      
      rows.clear();
      oldRows.clear();
      
      TableModel model = getModel();
      
      if (model != null) {
        
        columnCount = model.getColumnCount();
        
        int rc = model.getRowCount();
        // Sized to the model's own column count, the same value just stored in columnCount.
        firstRowUpdated = new int[model.getColumnCount()];
        lastRowUpdated = new int[model.getColumnCount()];
        
        // The model isn't row-oriented, so read it cell by cell
        if (!(model instanceof RowOrientedTableModel)) {
          for (int i=0;i<rc;i++) {
            Object[] row = new Object[columnCount];
            for (int j=0;j<columnCount;j++) {
              row[j] = model.getValueAt(i, j);
            }
            
            rows.add(row);
            oldRows.add(new Object[columnCount]);
          }
          
          // Metadata is read one column at a time; the rendering hint is null when the model is
          // not a RenderableTableModel.
          columnClasses = new Class<?>[columnCount];
          columnNames = new String[columnCount];
          renderingHints = new RenderableTableModel.ColumnType[columnCount];
          
          for (int i=0;i<columnCount;i++) {
            columnClasses[i] = model.getColumnClass(i);
            columnNames[i] = model.getColumnName(i);
            renderingHints[i] = (model instanceof RenderableTableModel) ? ((RenderableTableModel)model).getRenderingHint(i) : null;
          }
          
          

        } else {
          // Rows 0 to rc-1 arrive in one compressed block; copying into new arrays of columnCount
          // keeps every row the same width.
          if (rc > 0) {
            CompressedObject<Object[][]> cdata = ((RowOrientedTableModel)model).getCompressedValuesAt(0, rc - 1);
            
            Object[][] data = cdata.getPayload();
            
            for (int i=0;i<rc;i++) {
              Object[] row = new Object[columnCount];
              for (int j=0;j<columnCount;j++) {
                row[j] = data[i][j];
              }
              
              rows.add(row);
              oldRows.add(new Object[columnCount]);
            }
            
          }
          
          // These arrays are taken from the model as they are, not built per column.
          columnClasses = ((RowOrientedTableModel)model).getColumnClasses();
          columnNames = ((RowOrientedTableModel)model).getColumnNames();
          renderingHints = ((RowOrientedTableModel)model).getRenderingHints();
        }
        
      } else {
        // With no model the cache holds an empty table with zero columns.
        columnCount = 0;
        columnNames = new String[0];
        columnClasses = new Class<?>[0];
        renderingHints = new RenderableTableModel.ColumnType[0];
        firstRowUpdated = new int[0];
        lastRowUpdated = new int[0];
      }
      
    } finally {
      // Done in finally, so an exception during the rebuild still wakes threads waiting on the
      // state.
      synchronized (stateLock) { 
        state = initialState;
        stateLock.notifyAll();
      }
    }
  }
  
  
  @Override
  protected boolean isLockContentionCritical() {
    return true;
  }
  
  /**
   * Inserts rows start..end inclusive. Queued updates are fired first so that they land on the row
   * indices they were made for.
   */
  private void insert(int start, int end) {
    Update[] remainingUpdates = new Update[0];
    synchronized (stateLock) { 
      while (true) { if (State.Ready.equals(state)) break; try {stateLock.wait();} catch(InterruptedException e) { e.printStackTrace();  } }
      state = State.Mutating;
    }
    try {

      final int count;
      
      synchronized (updates) {
        count = updates.size();
        
        remainingUpdates = updates.toArray(remainingUpdates);
        updates.clear();
        firstUpdateTime = 0L;
      }
      
      int doneCount = fireUpdates(remainingUpdates, count);
      if (doneCount < count) {
        System.err.println("Lost "+(count - doneCount)+" updates firing an insert");
      }
      TableModel model = getModel();
      int cc = getColumnCount();
      
      // Each pass inserts at start, pushing earlier blanks down; for start 2 and end 4, three
      // blank rows take indices 2 to 4 and the old row 2 moves to 5.
      for (int i=start;i<=end;i++) {
        rows.add(start, new Object[cc]);
        oldRows.add(start, new Object[cc]);
      }
      
      // The new rows are then filled with values read from the model.
      for (int i=start;i<=end;i++) {
        Object[] row = rows.get(i);
        for (int j=0;j<cc;j++) {
          row[j] = model.getValueAt(i, j);
        }
      }
      
    } finally {
      synchronized (stateLock) { 
        state = State.Ready;
        stateLock.notifyAll();
      }
    }
    
  }
  
  /**
   * Deletes rows start..end inclusive, after firing queued updates against the current row
   * indices.
   */
  private void delete(int start, int end) {
    Update[] remainingUpdates = new Update[0];
    synchronized (stateLock) { 
      while (true) {
        if (State.Ready.equals(state)) break; 
        try { stateLock.wait(); } catch (InterruptedException e) { e.printStackTrace(); } 
      }
      state = State.Mutating;
    }
    
    try {
      
      final int count;
     
      synchronized (updates) {
        count = updates.size();

        remainingUpdates = updates.toArray(remainingUpdates);
        updates.clear();
        firstUpdateTime = 0L;
      }

      int doneCount = fireUpdates(remainingUpdates, count);
      if (doneCount < count) {
        System.err.println("Lost "+(count - doneCount)+" updates firing a delete");
      }

      // Removing at start end-start+1 times removes the whole range, because each removal shifts
      // the next row into start.
      for(int i=start;i<=end;i++) {
        rows.remove(start);
        oldRows.remove(start);
      }
    } finally {
      synchronized (stateLock) { 
        state = State.Ready;
        stateLock.notifyAll();
      }   
    }
  }
  
  /**
   * Creation time of the oldest update queued since the last drain, with 0 meaning none; guarded
   * by the updates monitor.
   */
  long firstUpdateTime;
  
  /** 
   * Queues the given updates, replacing any pending updates for the same cells.
   */
  private void addUpdate(Collection<Update> u, boolean notify) {
    
    synchronized (updates) {
      
      // Only set when no earlier time is recorded, in which case it takes the minimum time in the
      // collection.
      if (firstUpdateTime == 0L) {
        for (Update queued : u) { 
          if (firstUpdateTime == 0L) {
            firstUpdateTime = queued.getTime();
            continue;
          }
          firstUpdateTime = Math.min(queued.getTime(), firstUpdateTime);
        }
      }
      // removeAll before addAll is needed because a HashSet keeps an existing equal element, so a
      // new value for a queued cell would otherwise be dropped.
      updates.removeAll(u);
      updates.addAll(u);
      // Wakes the drain thread if it is waiting for entries.
      if (notify) updates.notify();
    }  
  }

 
  /**
   * Same rules as the collection form, for a single update.
   */
  private void addUpdate(Update u, boolean notify) {
    synchronized (updates) {
      if (firstUpdateTime == 0L) {
        firstUpdateTime = u.getTime();
      }
      updates.remove(u);
      updates.add(u);
      if (notify) updates.notify();
    }
  }
  
  
  /**
   * A single-cell event whose extra value is set, from a RowOriented or PositionalCached model,
   * queues that value without reading the model. Otherwise values are read from the model, and an
   * end of Integer.MAX_VALUE becomes the model's row count.
   */
  private void update(int start, int end, int column, Object extra) {
    
    if ((start == end) && (column != -1) && ((getModel() instanceof RowOrientedTableModel) || (getModel() instanceof PositionalCachedTableModel) )&& (extra != null)) {
      
      Update u = newUpdate(start, column,extra);
      addUpdate(u, false);
    } else {
      TableModel model = getModel();
      if (model ==  null) return;
      int cc = getColumnCount();
      end = Integer.MAX_VALUE == end ? model.getRowCount() : end;
      
      for (int i=start;i<=end;i++) {
        // A column of -1 means every column of each row in the range.
        if (column == -1) for (int j=0;j<cc;j++) {
          Update u = newUpdate(i, j, model.getValueAt(i, j));
          addUpdate(u, false);
        } else {
          Update u = newUpdate(i, column, model.getValueAt(i, column));
          addUpdate(u, false);
        }
      }
    }
    // Warns at most once every 2 seconds while more than 20000 updates wait, then wakes the drain
    // thread.
    synchronized (updates) { 
      
      if (updates.size() > 20000)  {
        long now = System.currentTimeMillis();
        if ((now - lastOutput) > 2000L) { 
          System.out.println("I've got "+updates.size()+" queued so there might be a problem");
          lastOutput = now;
        }
      }
     
      updates.notify();
    }
  }
  
  @Override
  protected void modelSet(TableModel model, boolean structChanged) {
    if (structChanged) init();
  }

  
  @Override
  protected boolean nolockTableChanged(TableModelEvent e) {
    if ((e.getFirstRow() == -1) || (e.getLastRow() == -1) || (e.getLastRow() == Integer.MAX_VALUE)) {
      return false;
    }
    
    switch (e.getType()) {
    case -2:
      if (e instanceof PositionalCacheEvent) {
        return true;
      }
      break;
    case TableModelEvent.DELETE:
    case TableModelEvent.INSERT:
      return false;
    
    case TableModelEvent.UPDATE:
      update(e.getFirstRow(), e.getLastRow(), e.getColumn(), e instanceof XTableModelEvent ? ((XTableModelEvent)e).getExtra() : null);
      return true;
    
    default:
      
    }
    
    return false;
  }
  
  
  
  
  @Override
  protected TableModelEvent preTableChanged(TableModelEvent e) {
    if ((e.getFirstRow() == -1) || (e.getLastRow() == -1) || (e.getLastRow() == Integer.MAX_VALUE)) {
      init();
    
        return super.preTableChanged(e);
    }
    
    switch (e.getType()) {
    case -2:
      if (e instanceof PositionalCacheEvent) {
        return null;
      }
      break;
    case TableModelEvent.DELETE:
      delete(e.getFirstRow(), e.getLastRow());
      return super.preTableChanged(e);
      
    case TableModelEvent.UPDATE:
      System.err.println("SHOULDN'T UPDATE");
      return null;
      
    case TableModelEvent.INSERT:
      insert(e.getFirstRow(), e.getLastRow());
      return super.preTableChanged(e);
    default:
    }
    
    return super.preTableChanged(e);
  }
 
  
  /**
   * Handles the first count entries in order and returns how many were dealt with. Null,
   * out-of-range and unchanged entries count as done, and out-of-range ones are queued again. If
   * firing fails, that cell is put back and the method returns early; for example, a failure on
   * the third of five returns 2, leaving entries 2 to 4 for the caller.
   */
  private int fireUpdates(final Update[] pending, int count) {
    int doneCount = 0;
    for (int i=0;i<count;i++) {
        Update u = pending[i];
        if (u == null) {
          doneCount++;
          continue;
        }
        if (u.getPoint().getX() >= getRowCount()) {
          doneCount++;
          addUpdate(u, true);
        } else if (u.getPoint().getY() >= getColumnCount()) {
          doneCount++;
          addUpdate(u, true);
        } else {
          if ((u.getValue() != null) && u.getValue().equals((rows.get(u.getPoint().getX())[u.getPoint().getY()]))) {
            // The value is unchanged, so there is nothing to fire
            doneCount++;
            continue;
          }
          // The older value is kept so a failed fire can restore both rows and oldRows.
          Object undoValue = oldRows.get(u.getPoint().getX())[u.getPoint().getY()];
          oldRows.get(u.getPoint().getX())[u.getPoint().getY()] = rows.get(u.getPoint().getX())[u.getPoint().getY()];
          rows.get(u.getPoint().getX())[u.getPoint().getY()] = u.getValue();
          
 
          if (!fireTableRowsUpdated(u.getPoint().getX(), u.getPoint().getX(), u.getPoint().getY(), u.getValue())) {
            // Firing failed, so roll the cell back and stop here
            rows.get(u.getPoint().getX())[u.getPoint().getY()] = oldRows.get(u.getPoint().getX())[u.getPoint().getY()];
            oldRows.get(u.getPoint().getX())[u.getPoint().getY()] = undoValue;
            return doneCount;
          }

          // Warns about updates older than 5 seconds, at most once per second.
          long age = System.currentTimeMillis() - u.getTime();
          if (age > 5000L) {
            long now = System.currentTimeMillis();
            if ((now - lastOutput) > 1000L) { 
              System.err.println("Firing update of age "+age+" "+this);
              lastOutput = now;
            }
          }

          // An entry goes back to the free list only after its change was fired.
          freeUpdate(u);
          doneCount++;
        }
        
      }
    return doneCount;
  }
  
  /**
   * Reused drain array. toArray may return it with stale entries beyond count, so loops only go up
   * to count.
   */
  private Update[] batch = new Update[0];
 
  
  @Override
  public void run() {
    
    int count;
 
    while (true) {
      count = 0;
      
      synchronized (updates) {
        while (updates.isEmpty()) {
          try {
            updates.wait();
          } catch (InterruptedException e) {
           e.printStackTrace();
          }
        } 
      }
      
      synchronized (stateLock) { 
        while (true) {
          if (State.Ready.equals(state)) break;
            try {
              stateLock.wait();
            } catch (InterruptedException e) {
             
            }
          
        }
        state = State.Clearing;
      }
      
      long start = System.currentTimeMillis();
      
 
      try {
        boolean locked = false;
        
        try {
          
          if (getLock().tryLock()) {
            locked = true;
          
            final long myFirstUpdateTime;
            
            synchronized (updates) {
              count = updates.size();
              batch = updates.toArray(batch);
              updates.clear();
              myFirstUpdateTime = firstUpdateTime;
              firstUpdateTime = 0L;
            }
            
            // Share of all cells touched; for example, 300 updates in a 20x20 table give 0.75,
            // which is not above the 0.75 threshold.
            double portionToUpdate = (double)count / (getRowCount() * getColumnCount());
           
            final long now = System.currentTimeMillis();
               
            long latency = now - myFirstUpdateTime;
          
            final boolean fullUpdate;
            
            boolean nfu = false;
            
            // Once the oldest entry is over 2 seconds old, the batch path is chosen with a random
            // 80% chance; beyond maxLatency it is always chosen, unless noBatch is set.
            if (!noBatch) {
              if ((count > 0) && (latency > 2000L)) {
                nfu = Random.nextDouble() < 0.8;
              }
            }
            
            if (!noBatch) {
              if (latency > getMaxLatency()) {
                nfu = true;
              }
            }
            fullUpdate = nfu;
            
            if (fullUpdate) {
              
              for (int i=0;i<getColumnCount();i++) {
                firstRowUpdated[i] = Integer.MAX_VALUE;
                lastRowUpdated[i] = Integer.MIN_VALUE;
              }
              
              for (int i=0;i<count;i++) {
                Update u = batch[i];
                // Entries outside the current table go back in the queue without waking the
                // thread.
                if ((u.getPoint().getX() >= getRowCount()) || (u.getPoint().getY() >= getColumnCount())) {
                  addUpdate(u, false);
                  continue;
                }
                // The batch path writes values straight into the cache without comparing or firing
                // them one by one, and records the row range for each column.
                oldRows.get(u.getPoint().getX())[u.getPoint().getY()] = rows.get(u.getPoint().getX())[u.getPoint().getY()];
                rows.get(u.getPoint().getX())[u.getPoint().getY()] = u.getValue();
                firstRowUpdated[u.getPoint().getY()] = Math.min(firstRowUpdated[u.getPoint().getY()], u.getPoint().getX());
                lastRowUpdated[u.getPoint().getY()] = Math.max(lastRowUpdated[u.getPoint().getY()], u.getPoint().getX());
              }
              
              // Above 75% of cells, or beyond maxLatency, one data-changed event is fired;
              // otherwise each column that was touched gets one event covering rows 0 to
              // Integer.MAX_VALUE.
              if ((portionToUpdate > 0.75) || (latency > getMaxLatency())) {
                
                fireTableDataChanged();
                
              } else {
                for (int i=0;i<getColumnCount();i++) {
                  if (firstRowUpdated[i] <= lastRowUpdated[i]) {
                    
                    fireTableRowsUpdated(0, Integer.MAX_VALUE, i);
                  }
                }
              }
             
            } else {
              // Entries from the first one that failed onward are queued again, and the thread is
              // notified.
              int updatedCount = fireUpdates(batch, count);
              if (updatedCount < count) {
                addUpdate(Arrays.asList(batch).subList(updatedCount, count), true);
              }
            }
          } else {
            // Only logs; the queue is retried on the next pass.
            System.err.println(Thread.currentThread().getName()+" Unable to acquire (held by \""+getLock().getOwnerName()+"\") lock to clear cache size "+updates.size());
          }
          
        } finally {
          
          if (locked) {
            getLock().unlock();
          }
        }
       
      } finally {
        // Ready is restored in finally, so an exception does not block insert, delete, init or
        // suspend.
        synchronized (stateLock) { 
          state = State.Ready;
          stateLock.notifyAll();
        }
      }
      
      // A pass shorter than 200 ms is followed by a full 200 ms sleep; for example, a 50 ms pass
      // means 250 ms before the next one.
      long timeTaken = System.currentTimeMillis() - start;
      
      if (timeTaken < 200L) {
        try { Thread.sleep(200L); } catch (InterruptedException e) { e.printStackTrace(); }
      }
      
      
    }
  }
  /**
   * Null until the cell has taken an applied update after the rows were built.
   */
  @Override
  public Object getLastValueAt(int rowIndex, int columnIndex) {
    return oldRows.get(rowIndex)[columnIndex];
  }
  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    return rows.get(rowIndex)[columnIndex];
  }
  /**
   * Has effect only when suspended; in any other state it does nothing.
   */
  @Override
  public void resume() {
    synchronized (stateLock) { 
      if (State.Suspended.equals(state)) {
        state = State.Ready;
        stateLock.notifyAll();
      }
    }
  }
  /**
   * Waits for any running init, insert, delete or drain to finish. While suspended, draining,
   * inserting and deleting wait, and init runs but leaves the model suspended.
   */
  @Override
  public void suspend() {
    synchronized (stateLock) { 
      if (State.Suspended.equals(state)) {
        System.err.println("Already suspended");
        return;
      }
      while (true) {
        if (State.Ready.equals(state)) break;
        try {
          stateLock.wait();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      state = State.Suspended;
      stateLock.notifyAll();
    }
    
    
  }
}
