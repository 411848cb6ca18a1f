/*
 * Loads classes under one package prefix itself, from an index built over a class path, and sends
 * every other class to its parent loader. The constructor walks the class path once, recording
 * where each class lives and handing the files that hold sentinel classes to a FileMonitor. When
 * the monitor reports a change, fileChanged passes the sentinel's class name to the registered
 * listener. A loader defines each class only once, so picking up changed code needs a new loader
 * instance.
 */
package com.telletro.prop;

import com.telletro.prop.io.FileListener;
import com.telletro.prop.io.FileMonitor;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/** Class loader used to allow reloading of code.
 *  <p>
 *  The ApplicationClassLoader is constructed with a class path String, a prefix of the local package,
 *   fully qualified class names that always should originate from the parent, and
 *   fully qualified names of sentinel classes.
 *   <p>
 *   Classes of the local package are loaded from the given class path, all others from the parent.
 *   The file or jar containing a sentinel class is monitored so that changes to it are reported to the listener.
 *  
 */
public class ApplicationClassLoader extends ClassLoader implements FileListener {
    
    /**
     * Maps a fully qualified class name to the canonical path of its .class file or the path of
     * its jar; findClass reads the class bytes from this location.
     */
    Map<String,String> classToLocation = new HashMap<String,String>();
    Set<String> exceptions = new HashSet<String>();
    Set<String> sentinelClasses = new HashSet<String>();
    /**
     * Maps a monitored file back to the sentinel class found in it, so fileChanged can report a
     * name; a jar holding several sentinels keeps the last one mapped.
     */
    Map<File,String> sentinelFiles = new HashMap<File,String>();
    FileMonitor fileMonitor = new FileMonitor(5000);
    ApplicationClassLoaderListener listener;

    private String localPackage;
    private void map(String className, String location){
        classToLocation.put(className, location);
    }
    
    private void mapDirectory(File f){
        if(f.isDirectory()){
            for(File f1:f.listFiles()){
                _mapFile("",f1);
            }
        }
    }

    private void _mapFile(String parent, File f) {
        if(f.isDirectory()){
            for(File f1:f.listFiles()){
                // Each directory level adds its name and a dot, so the file com/x/Y.class under a
                // class path directory yields the name com.x.Y.
                _mapFile(parent+f.getName()+".",f1);
            }
        } else if(f.isFile() && f.getName().endsWith(".class")){
            // If getCanonicalPath fails, the class stays unmapped and later loads of it fall
            // through to the parent.
            try {
                String name = parent+f.getName().substring(0,f.getName().length()-".class".length());
                map(name, f.getCanonicalPath());
                if(sentinelClasses.contains(name)){
                    System.err.println("Monitoring:"+f.getCanonicalPath());
                    fileMonitor.addFile(f);
                    sentinelFiles.put(f, name);
                }
            } catch (IOException e) {
            }
        }        
    }

    private void mapJar(JarFile j,File f) {
        Enumeration e = j.entries();
        while(e.hasMoreElements()){
            JarEntry je = (JarEntry)e.nextElement();
            if(!je.isDirectory()){
                if(je.getName().endsWith(".class")){
                    // Jar entry paths use slashes, so com/x/Y.class becomes com.x.Y.
                    String name = je.getName().substring(0,je.getName().length()-".class".length()).replaceAll("\\/", ".");
                    map(name, j.getName());
                    if(sentinelClasses.contains(name)){
                        System.err.println("Monitoring:"+f.getName());
                        fileMonitor.addFile(f);
                        sentinelFiles.put(f, name);
                    }
                }
            }
        }
    }

    private void mapClassPath(String classpath){
        String[] entries = classpath.split(File.pathSeparator);
        // Entries are mapped last to first, so an earlier entry's put overwrites a later one. With
        // a.jar then b.jar both holding com.x.Y, the class is read from a.jar, matching normal
        // class path order.
        for(int i=entries.length-1;i>=0;i--){
            File f = new File(entries[i]);
            if(f.isDirectory()){
                mapDirectory(f);
            } else if(f.isFile()){ // jar
                JarFile j;
                try {
                    j = new JarFile(f);
                } catch (IOException e) {
                    // A jar that cannot be opened is skipped without a message, unlike a path that
                    // does not exist, which is reported below.
                    continue;
                }
                mapJar(j,f);
            } else {
                System.err.println("Ignoring classpath entry at:"+entries[i]);
            }
        }
    }

    public ApplicationClassLoader(String classpath, String localPackage, String[] exceptions, String[] sentinels) {
        this.localPackage = localPackage;
        this.exceptions.addAll(Arrays.asList(exceptions));
        // The sentinels must be known before mapClassPath runs, because mapping decides which
        // files to monitor.
        this.sentinelClasses.addAll(Arrays.asList(sentinels));
        mapClassPath(classpath);
        fileMonitor.addListener(this);
    }

    
    @Override
    public synchronized Class<?> loadClass(String name) throws ClassNotFoundException {
        Class cls = null;
        // Classes in the local package are loaded child first unless listed as exceptions; listed
        // classes stay the parent's single copy, shared with code outside this loader.
        if(name.startsWith(localPackage) && !exceptions.contains(name)){
            cls = findClass(name);
        } else {
            cls = super.loadClass(name);
        }
        return cls;
    }

    @Override
    protected synchronized Class<?> findClass(String name) throws ClassNotFoundException {
        // Returning an already defined class is required, because defining the same name twice in
        // one loader fails.
        Class cls = findLoadedClass(name);
        if(cls == null){
            if(classToLocation.containsKey(name)){
                String src = classToLocation.get(name);
                // The stored location decides the source: a path ending in .jar is opened and its
                // entry read, and anything else is read as a plain .class file.
                if(src.endsWith(".jar")){
                    JarFile jf = null;
                    try {
                        jf = new JarFile(src);
                        String fileName = name.replaceAll("\\.", "\\/")+".class";
                        ZipEntry je = jf.getEntry(fileName);
                        if(je==null){
                            throw new ClassNotFoundException("Couldn't find "+name+" in "+jf.getName());
                        }
                        InputStream is = jf.getInputStream(je);
                        DataInputStream dis = new DataInputStream(is);
                        // The buffer is sized from the entry's recorded size and filled completely
                        // before defineClass.
                        byte[] b = new byte[(int) je.getSize()];
                        dis.readFully(b);
                        dis.close();
                        cls = defineClass(name,b,0,b.length);
                        jf.getEntry(src);
                    }catch(IOException e){
                        throw new ClassNotFoundException("Could not read "+src,e);
                    } finally {
                        if(jf!=null){
                            try { jf.close(); } catch (IOException e) { }
                        }
                    }
                } else {
                    try {
                        File f = new File(src);
                        int size = (int)f.length();
                        FileInputStream is = new FileInputStream(f);
                        DataInputStream dis = new DataInputStream(is);
                        byte[] b = new byte[(int)size];
                        dis.readFully(b);
                        dis.close();
                        cls = defineClass(name,b,0,b.length);
                    }catch(IOException e){
                        throw new ClassNotFoundException("Could not read "+src,e);
                    }
                    
                }
            } else {
                // Names not in the index, including local classes missing from the class path, are
                // delegated to the parent.
                if(name==null || !name.endsWith("_Stub")) { // RMI stubs are generated, so not reported
                    System.err.println(name+" cannot be found, trying my parent...");
                }
                cls = getParent().loadClass(name);
            }
        }
        return cls;
    }

    public void fileChanged(File file) {
        // Translates the changed file to its sentinel class name; if no listener is set, the
        // change is dropped.
        if(listener!=null){listener.classDefinitionChanged(sentinelFiles.get(file));}
    }

    public void setListener(ApplicationClassLoaderListener context) {
        this.listener = context;
    }
}
