package com.raldemex.jmon.internal;

import com.raldemex.util.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Holds a jar's contents in memory as a map from entry name to bytes. If the raldemex.jmon.unpack
 * property is set, it also writes nested .jar entries to disk so a class loader can reach them by
 * URL.
 */
public class JarByteArrayReader implements Serializable
{
    /**
     * Class entries are keyed by dotted class name without ".class". Other entries are keyed by
     * their path as stored in the jar.
     */
    private HashMap entries; // saved entries - map of entry name to bytes.
    private static final Logger logger = Logger.getLogger(JarByteArrayReader.class);
    /**
     * Shared by all instances and used as the suffix of each unpack directory name.
     */
    private static int unpackedInstance = 0;

    private ArrayList<URL> unpackedLocations;
    private File unpackTarget; 
    /**
     * Deletes depth first, because delete fails on a directory that still has children. A null
     * listing means d itself is deleted directly. Failed deletes are ignored.
     */
    static void removeDir(File d)
    {
        logger.debug("attempting to remove " + d.toString());
        File[] filelist = d.listFiles();
        if (!(filelist == null)) {
            for (File f : d.listFiles()) {
                if (f.isDirectory()) removeDir(f);
                else {
                    logger.debug("Trying to remove " + f.toString()); 
                    f.delete();
                }
            }
        }
        d.delete();
    }
    
    /**
     * Removes only this instance's unpack directory, leaving the shared jmon-unpacked parent in
     * place. Failures are logged, not thrown.
     */
    public void deleteUnpacked()
    {
        try {
            if (unpackTarget != null)  removeDir(unpackTarget);
        } 
        catch (Exception e) 
        {
            logger.warn("Could not tidy up unpacked files", e);
        }
    }
    
    /**
     * The shared jmon-unpacked parent directory under the raldemex.jmon.unpack path, cleared of
     * anything left over before it is recreated.
     */
    static class UnpackedLocation
    {
        public File tempDir;
        
        public UnpackedLocation()
        {
            tempDir = new File(System.getProperty("raldemex.jmon.unpack"), "jmon-unpacked");
            if (tempDir.exists()) {
                if (tempDir.isDirectory()) removeDir(tempDir);
                else tempDir.delete();
            }
            // If a plain file still holds the name, mkdirs cannot create the directory, so fail
            // here.
            if (tempDir.exists() && !tempDir.isDirectory()) {
                throw new RuntimeException("Could not clear old temporary directory/ file");
            }

            tempDir.mkdirs();
        }
    }
    
    /**
     * Created lazily, once per class, under the class lock in the constructor.
     */
    static UnpackedLocation unpackedLocation = null;
    
    /*################################################################
     * Internal helper method to extract all bytes from an input stream
     * until the end is hit. 
     *################################################################*/
    private static byte[] getBytes(InputStream is) throws IOException
    {
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
        baos.reset();
        int n;
        // On a JarInputStream, -1 marks the end of the current entry, not of the whole jar.
        while((n=is.read(buffer,0,buffer.length)) != -1)
        {
            baos.write(buffer, 0, n);
        }
        return baos.toByteArray();
    }
    
    /*################################################################
     * Constructor. Reads in the bytes given to it and creates a map
     * of the entry names to the class files.
     * It iterates through the jars searching for nested jars and
     * unpacks any nested jars it finds.
     * 
     * @param  bytes  the raw jar file to read through 
     * @throws IOException
     ################################################################*/
    public JarByteArrayReader(byte[] bytes) throws IOException
    {
        logger.debug("JarByteArrayReader.<init> - creating new instance");

        // false means signatures in the jar are not verified.
        JarInputStream stream = new JarInputStream(new ByteArrayInputStream(bytes), false);
        entries = new HashMap();

        JarEntry entry;
        while((entry = (JarEntry)stream.getNextEntry()) != null)
        {
            if(entry.isDirectory()) continue;

            String name = entry.getName();
            if(name.endsWith(".class"))
            {
                // For example "com/foo/Bar.class" becomes "com.foo.Bar"; 6 is the length of
                // ".class".
                name = name.substring(0, name.length() - 6).replace('/','.');
            }
            // JarInputStream returns -1 at the entry's end, so the discarded buffer never holds
            // bytes of the next entry.
            entries.put(name, getBytes(new BufferedInputStream(stream)));
            logger.debug("JarByteArrayReader.<init> - cached byte array from JAR for entry: " + name);
        }
        
        
                
        // With nested jars, this causes jars stored internally to be unpacked
        // We create an ArrayList of URLs (here called unpackedLocations), so the 
        // ClassLoader can be instructed to look for java classes inside of the unzipped
        // jars
        // 
        // to use, set -Dapama.jmon.unpack to the directory to unpack into
        if (System.getProperty("raldemex.jmon.unpack") != null) {
            logger.debug("Picked up property " + System.getProperty("raldemex.jmon.unpack"));

            try
            {
                
                // Obtain the temporary directory location.
                synchronized(getClass())
                {
                    // Only the first instance creates, and so clears, the shared directory; later
                    // instances reuse it.
                    if (unpackedLocation == null) unpackedLocation = new UnpackedLocation();
                }
                // To avoid name collisions, uses createTempFile to create a directory
                // Important to remember to delete the directory on jmon termination
                unpackTarget =  File.createTempFile("jmon", "."  + String.valueOf(unpackedInstance++), unpackedLocation.tempDir);
                // createTempFile only reserves a unique name, such as jmon123.0. The file is
                // removed so a directory can take that name.
                unpackTarget.delete();
                // If the directory cannot be made, nothing is unpacked and unpackedLocations stays
                // null, so isUnpacked() returns false.
                if (unpackTarget.mkdirs()){               
                    logger.debug("Unpacking jar files to directory " + unpackTarget.toString());
                    unpackedLocations = new ArrayList<URL>();
                    // Second pass over the same bytes, because the first pass consumed the stream.
                    stream = new JarInputStream(new ByteArrayInputStream(bytes), false);
                    JarEntry entries;
                    while((entries = (JarEntry)stream.getNextEntry()) != null)
                    {
                        if(entries.isDirectory()) continue;

                        String name = entries.getName();
                        // for each entry, if it ends in .jar, write to temp dir and
                        // add the location to unpackedLocations
                        if (name.endsWith(".jar")) {

                            // constructs the filename 
                            File jarfile = new File(unpackTarget, (new File(name)).getName());                                           

                            // Only the entry's base name is kept; folders inside the jar are
                            // flattened.
                            FileOutputStream fos = new FileOutputStream(jarfile);
                            byte []buffer = new byte[8192];
                            int n;
                            while((n=stream.read(buffer)) != -1) {
                                fos.write(buffer,0,n);
                            }
                            fos.close();
                            // A jar:file:...!/ URL lets a URLClassLoader read classes from the
                            // root of the unpacked jar.
                            unpackedLocations.add(new URL("jar", "", -1, jarfile.toURI().toString() + "!/"));
                        }
                    }
                }      
            }
            catch (Exception e)
            {
                // The in-memory entries stay usable. Any jars written before the failure keep
                // their URLs.
                logger.warn("Unable to write jmon jar to temporary directory", e);
            }
        }
    } 
    
    /*################################################################
     * @return an ArrayList of all the unpacked locations
     ################################################################*/
    public ArrayList<URL> getUnpackedURLs()
    {
        // Null when unpacking was not requested or the directory could not be made.
        return this.unpackedLocations;
    }  
    
    /*################################################################
     * @return whether or not nested jars have been unpacked 
     ################################################################*/
    public boolean isUnpacked()
    {
        return (this.unpackedLocations != null);
    }
    /*################################################################
     * @return an array of Strings for each of the entries in the jar
     ################################################################*/
    public String[] getEntryNames()
    {
        // Order follows the HashMap, not the jar.
        return (String [])entries.keySet().toArray(new String[]{});
    }
    
    /*################################################################
     * Accessor for bytes of a given entry 
     * 
     * @param  name  the entry to obtain a byte array for
     * @return byte array of the entry
     ################################################################*/
    public byte[] getBytes(String name)
    {
        logger.debug("JarByteArrayReader.getBytes(" + name + ")");
        // Classes must be requested by dotted name. Returns null for an unknown name.
        return (byte[])entries.get(name);
    }
    
    /*################################################################
     * @param  name  the entry to obtain a stream for
     * @return InputStream based upon the byte array retrieved from an entry
     ################################################################*/
    public InputStream getInputStream(String name)
    {
        logger.debug("JarByteArrayReader.getInputStream(" + name + ")");
        byte[] bytes =  getBytes(name);
        if (bytes == null)
        {
            logger.debug("JarByteArrayReader.getInputStream(" + name + ") - getBytes() returned null.");
            return null;
        }
        // Each call gives a new stream over the same stored array.
        return new ByteArrayInputStream(bytes);
    }
    
}
