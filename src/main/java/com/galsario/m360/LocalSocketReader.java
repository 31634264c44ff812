/*
 * Background thread that connects to the local socket server at SOCKET_PATH and copies everything
 * it reads into java.pcm on external storage. After each stream ends it closes the socket and
 * connects a fresh one. close() stops it from another thread by setting the volatile stopped flag,
 * shutting the socket down and interrupting the thread. A failed connect ends the thread, and each
 * new connection truncates the file.
 */
package com.galsario.m360;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Environment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalSocketReader extends Thread
{
    private final Logger        logger                  = LoggerFactory.getLogger("ST-M360");

    private        LocalSocket  socket;
    /**
     * volatile so that a stop requested by close() on another thread is seen by the run loop.
     */
    private volatile boolean    stopped                 = false;

    private        InputStream  input;
    /**
     * Not final, so it can be changed; each connect reads whatever value it holds then.
     */
    public  static String       SOCKET_PATH             = "/test/socket/localNativeServer";

    final          int          bufferSize              = 4096;
    /**
     * Each read fills at most the first 2048 bytes of this 4096-byte buffer.
     */
    byte[]                      buffer                  = new byte[bufferSize];

    int                         bytesRead               = 0;
    int                         readCount               = 0;
    int                         writeCount              = 0;

    public LocalSocketReader()
    {
        // create connection to server's local socket
        socket = new LocalSocket();
    }

    /**
     * stopped is set first so the loop won't begin another round. Shutting the socket down then
     * ends a blocked read, either with end of stream or with an exception, and both break the
     * inner loop. Socket errors here are only printed.
     */
    public void close()
    {
        logger.trace("");
        stopped = true;

        try
        {
            socket.shutdownInput();
            socket.shutdownOutput();
            socket.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        interrupt();
    }

    @Override
    public void run()
    {
        logger.trace("");

        // create java mode to read socket's data
        String fileName            = Environment.getExternalStorageDirectory().getAbsolutePath() +  "/java.pcm";

        // Each round serves one connection: connect, dump until end of stream or a read error,
        // then replace the socket.
        while(!stopped){
            if(socket!=null)
            {
                try
                {
                    logger.debug("begins to connect()");
                    // A connect failure leaves the outer loop at once, so the thread ends instead
                    // of retrying.
                    socket.connect(new LocalSocketAddress(SOCKET_PATH));
                }
                catch (Exception e)
                {
                    logger.error("connect() failed!!!");
                    e.printStackTrace();
                    break;
                }

                logger.debug("connected to server:{}", SOCKET_PATH);
                // read PCM file data from socket
                try
                {
                    input  = socket.getInputStream();
                }
                catch (IOException e)
                {
                    logger.error("getInputStream() failed!!!");
                    e.printStackTrace();
                    continue;
                }

                // dump to PCM file
                FileOutputStream    outputStream = null;
                try
                {
                    // Opening without append truncates the file, so each connection's data
                    // replaces the previous one's. If the file can't be opened, data is still read
                    // but discarded.
                    outputStream = new FileOutputStream(fileName);
                } catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }

                // socket is never set to null inside this loop, so only the breaks below end it.
                while (true && socket!=null)
                {
                    try
                    {
                        // Reads at most 2048 bytes per call; -1 means the server closed the
                        // stream.
                        bytesRead = input.read(buffer, 0, 2048);
                    }
                    catch (IOException e)
                    {
                        logger.error("there is an exception when reading socket");
                        e.printStackTrace();
                        break;
                    }

                    // A read of 0 bytes writes nothing and the loop keeps going.
                    if (bytesRead >= 0)
                    {
                        logger.debug("Receive data from socket, bytesRead:{}", bytesRead);
                        // dump to PCM file
                        try
                        {
                            if (outputStream != null)
                            {
                                // Write failures are printed and ignored, and reading continues.
                                outputStream.write(buffer, 0, bytesRead);
                            }
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        // end of stream
                        break;
                    }
                }

                // close PCM file
                try
                {
                    if (outputStream != null)
                    {
                        outputStream.close();
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                }

                // A used socket cannot connect again, so the next round connects a new one.
                try
                {
                    socket.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                socket = new LocalSocket();
            }
            else
            {
                logger.error("The localSocket client is NULL !!!");
                stopped = true;
                break;
            }
        }

        logger.debug("The LocalSocketJavaClient thread is going to stop !!!");
        // make sure socket had been destroyed
        if (socket != null){
            try
            {
                socket.close();
            }
            catch (IOException e){
                e.printStackTrace();
            }
        }
    }
}
