/*
 * Exercises java.nio file locking against fixed files under C:\. Each test first rewrites its file
 * with a known sentence through makeSureFileExist, then opens a RandomAccessFile channel and locks
 * it. testExclusiveLock then reads the same file through a second, read-only channel, and
 * testShareLock writes through the locked channel. Results are only printed, and each test catches
 * and prints every exception, so neither test fails on a locking or I/O error.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import junit.framework.TestCase;

public class FileLockTest extends TestCase {



	protected void setUp() throws Exception {
		super.setUp();
	}

	private void makeSureFileExist(String fileName, boolean hasBuffer) throws Exception {
        File file = new File(fileName);
        if(!file.exists())
            file.createNewFile();
        // Opening a FileOutputStream without append truncates the file, so each run starts from
        // the same sentence whatever the file held before.
        FileOutputStream fos = new FileOutputStream(file);
        
        // make sure this file has enough bytes inside.
        fos.write("this is a test, please make sure the content is enough".getBytes());
        fos.close();
	}
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testExclusiveLock() throws Exception {
	    
	   String fileName = "C:\\testExclusiveLock.txt";
	   makeSureFileExist(fileName, true);
	   
	   try {
	       // this file channel is default exclusive lock
           RandomAccessFile exclusiveLock = new RandomAccessFile(fileName, "rw");
           FileChannel firstChannel = exclusiveLock.getChannel();
           // lock() with no arguments blocks until it holds an exclusive lock on the whole file,
           // and it does not return null.
           FileLock fileLock = firstChannel.lock();
           
           
           
           if(fileLock != null) {
               System.out.println("first lock is ok");
           }
           
           RandomAccessFile secondRead = new RandomAccessFile(fileName, "r");
           FileChannel secondChannel = secondRead.getChannel();
           long size = secondChannel.size();
           System.out.println("file size:"+size);
           // The sentence written by makeSureFileExist is shorter than 100 bytes, so the rest of
           // the array stays zero and is printed as part of the string.
           byte[] data = new byte[100];
           ByteBuffer buffer = ByteBuffer.wrap(data);
           buffer.clear();
           secondChannel.read(buffer);
           buffer.flip();

           System.out.println("file data:"+(new String(data)));
       } catch (Exception e) {
           e.printStackTrace();
       }
	}

    public void testShareLock() throws Exception {
        try {
            String fileName = "C:\\testShareLock.txt";
            makeSureFileExist(fileName, true);
            // this file channel is default exclusive lock
            RandomAccessFile exclusiveLock = new RandomAccessFile(fileName, "rw");
            FileChannel firstChannel = exclusiveLock.getChannel();
            // Passing false asks for an exclusive lock from offset 0 over Long.MAX_VALUE bytes;
            // tryLock returns null instead of waiting when another program holds an overlapping
            // lock.
            FileLock fileLock = firstChannel.tryLock(0, Long.MAX_VALUE, false);
            
            if(fileLock != null) {
                System.out.println("share lock is ok");
            }
            byte[] data="this is share lock testing".getBytes();
            ByteBuffer buffer = ByteBuffer.wrap(data);
            // The channel position is still 0, so this overwrites the start of the sentence
            // written by makeSureFileExist.
            firstChannel.write(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
