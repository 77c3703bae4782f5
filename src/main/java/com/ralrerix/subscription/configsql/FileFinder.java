/*
 * Resolves a resource name to a file path, first as a filesystem path and then as a classpath
 * resource through CustomClassLoader. It also checks a path's existence, kind and permissions
 * against bit flags.
 */
package com.ralrerix.subscription.configsql;

import com.ralrerix.subscription.utils.CustomClassLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;

class FileFinder {
    static final String PATH_SEPARATOR = System.getProperty("path.separator");

    public final static int FLAG_READABLE = 1;
    public final static int FLAG_WRITABLE = 2;
    public final static int FLAG_FILE = 4;

    public final static int FLAGS_FILE_RW = FLAG_FILE | FLAG_READABLE | FLAG_WRITABLE;

    /**
     * Returns the canonical path of an existing file, or of the decoded path of the resource URL.
     * A null or empty name, an unresolved resource, or an IOException while resolving all end in a
     * FileNotFoundException naming the resource.
     */
    public static String findPath(String resource) throws FileNotFoundException {
        try{
            if(resource == null || "".equals(resource))
                throw new FileNotFoundException(resource);
            File f = new File(resource);
            if(f.exists())
                return f.getCanonicalPath();
            URL url = CustomClassLoader.getClassLoader().getResource(resource);
            if(url != null) {
                f = new File(URLDecoder.decode(url.getPath()));
                return f.getCanonicalPath();
            }
        }catch(IOException e){}
        throw new FileNotFoundException(resource);
    }

    /**
     * Returns the directory that contains the resource, or null for a null or empty name or an
     * unresolved resource. Unlike findPath, the classpath case returns the parent without
     * canonicalizing it, and an IOException propagates.
     */
    public static String findDir(String resource) throws IOException {
        if(resource == null || "".equals(resource))
            return null;
        File f = new File(resource);
        if(f.exists())
            return f.getCanonicalFile().getParent();
        URL url = CustomClassLoader.getClassLoader().getResource(resource);
        if(url != null) {
            f = new File(URLDecoder.decode(url.getPath()));
            return f.getParent();
        }
        return null;
    }

    public static void check(String path) throws FileNotFoundException, IOException {
        check(path, FLAGS_FILE_RW);
    }

    /**
     * FLAG_FILE chooses between file and directory. check(p, FLAGS_FILE_RW), value 7, needs a
     * readable, writable regular file, while check(p, FLAG_READABLE), value 1, needs a readable
     * directory.
     */
    public static void check(String path, int flags) throws FileNotFoundException, IOException {
        if(path == null || "".equals(path))
            throw new IOException("No filename given");
        File f = new File(path);
        if(!f.exists())
            throw new FileNotFoundException(path + " not found");
        if((flags & FLAG_FILE) != 0 && !f.isFile())
            throw new IOException(path + " not a file");
        if((flags & FLAG_FILE) == 0 && !f.isDirectory())
            throw new IOException(path + " not a directory");
        if((flags & FLAG_READABLE) != 0 && !f.canRead())
            throw new IOException(path + " not readable");
        if((flags & FLAG_WRITABLE) != 0 && !f.canWrite())
            throw new IOException(path + " not writeable");
    }

    //Testing only
    static void testFind(String args[]) throws Exception{
        switch(args.length){
        case 1:
            System.out.println(findPath(args[0]));
            break;
        default:
            System.out.println("<exec> <resource>");
            break;
        }
    }
}
