/*
 * Runs a small local HTTP listener on port 17001 that catches the OAuth redirect and passes the
 * authorization code to a callback. StartService sets a static running flag and starts a thread
 * that accepts connections, giving each client its own thread. Each client thread reads the
 * request, pulls the code from a GET /code request line, calls the listener and answers with a
 * minimal HTML page. StopService closes the recorded server sockets to break out of accept, then
 * clears the flag that every loop checks. The flag and thread fields are static, so all instances
 * share them.
 */
package com.melrolia.foxcloud.api;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OAuthService {
    /**
     * Shared by all instances and threads; the accept loop and each client loop keep running only
     * while it is true.
     */
    private static boolean bwork = false;
    private static final int mPort = 17001;
    private static Thread mThd = null;
    private AresServerListener mListener = null;
    /**
     * Server sockets opened by StartSocket, recorded so that StopService can close them from the
     * caller's thread.
     */
    private List<ServerSocket> SckList = new ArrayList<ServerSocket>();

    public interface AresServerListener{
    	public void receiveCodeData(String code);
    }
    
    public OAuthService(AresServerListener listener){
    	mListener = listener;
    }
    
    /**
     * Each call starts another accept thread on the same fixed port and overwrites the previous
     * mThd reference.
     */
    public void StartService(){
        bwork = true;
        mThd = new Thread(new ServerRunner(mPort));
        mThd.start();
    }

    public void StopService(){
        System.out.println("StopService");
        // Closing a bound socket makes a blocked accept throw. Because bwork is cleared only after
        // the 10 ms sleep, the accept loop keeps retrying and failing on the closed socket until
        // the flag drops.
        for(ServerSocket sck : SckList){
            if(sck.isBound() == true){
                 try {
	                  sck.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
			Thread.sleep(10);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		SckList.clear();
        bwork = false;
        try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }

    private class ServerRunner implements Runnable {
        int m_iPort=0;

        public ServerRunner(int port) {
            m_iPort = port;
        }

        @Override
        public void run() {
            StartSocket(m_iPort);
        }
    }

    private class ConnectClient implements Runnable {
        Socket socket = null;
        public ConnectClient(Socket sck){
            socket = sck;
        }

        @Override
        public void run() {
            // True keeps the connection open; readStream returns false to end it.
            boolean bCloseClient = true;
            try {
				socket.setReceiveBufferSize(1024*1024*5);
			} catch (SocketException e1) {
				e1.printStackTrace();
			}

            DataInputStream in = null;
			try {
				
            in = new DataInputStream(socket.getInputStream());
			} catch (IOException e) {
				e.printStackTrace();
			}
            
            DataOutputStream out = null;
            try {
	            out = new DataOutputStream(socket.getOutputStream());
            } catch (IOException e) {
	            e.printStackTrace();
            }
            
            // isConnected stays true after the peer closes, so this loop ends only when readStream
            // returns false or bwork is cleared.
            while(socket.isConnected() && in != null && out != null){
                if( bwork == true )
                    bCloseClient = readStream(socket, in, out);

                if( (bwork!=true) || (bCloseClient == false)){
                    try {
                        in.close();
                        out.close();
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }

        }
    }

    private void StartSocket(int iPort){
        try {
            // If the port is already in use, this throws IOException. Nothing is then added to
            // SckList, and the accept thread ends.
            ServerSocket listener = new ServerSocket(iPort);

            if(listener !=null){
                Socket socket = null;
                SckList.add(listener);
                while (bwork==true) {
                    try {
                        socket = listener.accept();
                    } catch (IOException e) {
                        e.printStackTrace();
                        socket = null;
                    }

                    if(socket != null){
                        ConnectClient client= new ConnectClient(socket);
                        new Thread(client).start();
                    }
                }

                // Reached only once bwork is false. StopService may already have closed this
                // socket, and closing it again has no effect.
                listener.close();
                System.out.println("Server Shout Down!");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendMessage(DataOutputStream clientStream, String message){
        // Write data
        byte[] buffer = message.getBytes();

        try {
            clientStream.write(buffer,0,buffer.length);
            clientStream.flush();
        }
        catch (IOException e) {
            System.out.println( "sendMessage " + "IOException: " + e.getMessage() );
        }
    }

    private boolean readStream(Socket tcpClient, DataInputStream clientInputStream, DataOutputStream clientOutputStream)
    {
    	
    	// readBoolean consumes one byte, true when nonzero, so the first byte of the request acts
    	// as a data-present signal and is not part of the message text. On end of stream or any
    	// read error, the value stays false after a 10 ms pause.
    	boolean bcanRead = false;
    	try {
    		bcanRead = clientInputStream.readBoolean();
    	}catch (IOException e1) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    }
    	
        int iReminingData = 0;
        if (tcpClient.isConnected() && (bcanRead == true))
        {
            // A new 5 MB buffer is allocated for each request that is read.
            byte[] myReadBuffer = new byte[1024 * 1024 * 5];
            StringBuilder myCompleteMessage = new StringBuilder();
            int numberOfBytesRead = 0;
    
                System.out.println("server::readStream():startread");


                // Incoming message may be larger than the buffer size.
                do
                {
                    String strTemp = "";
                    try
                    {
						// If read throws, numberOfBytesRead keeps its previous value, which is 0
						// on the first pass. A return of -1 at end of stream makes the copy loop
						// below do nothing.
						numberOfBytesRead = clientInputStream.read(myReadBuffer, 0, myReadBuffer.length);
                    }
                    catch (IOException e)
                    {
                        System.out.println("Read Data error: " + e.getMessage() );
                    }
                    // Each byte becomes one char by a direct cast, which matches single-byte ASCII
                    // text such as an HTTP request line.
                    for (int i = 0; i < numberOfBytesRead; i++) {
                        strTemp += (char) myReadBuffer[i];
                    }

                   System.out.println("Read Data copy");
                   myCompleteMessage.append(strTemp);

                   try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
                   try
                   {
                       // The loop repeats only while bytes are already buffered after the 5 ms
                       // pause. Anything arriving later is read by the next readStream call from
                       // ConnectClient.
                       iReminingData = clientInputStream.available();
                   } catch (IOException e1) {
                       iReminingData = 0;
                       e1.printStackTrace();
                   }
                } while (tcpClient.isConnected() && (iReminingData > 0));


                System.out.println("server::readStream():message = "+myCompleteMessage.toString());
                if (tcpClient.isConnected()) {
                	
                    final String[] strMessage = {myCompleteMessage.toString()};
                    String[] datas = myCompleteMessage.toString().split("\r\n");

                    String data = "";
                    System.out.println("data = " + datas[0]);
                    // The leading 'G' of "GET" was consumed by readBoolean()
                    if(datas[0].startsWith("ET /code?")){
                    	// Skips the 9 chars of "ET /code?". Example: "ET /code?code=abc123&state=x
                    	// HTTP/1.1" leaves "code=abc123&state=x HTTP/1.1", whose first & piece
                    	// "code=abc123" gives abc123. Without other parameters, "code=abc123
                    	// HTTP/1.1" is cut at " HTTP/1.1" to the same value.
                    	data = datas[0].substring(9);
                    	String[] datas2 = data.split("&");
                    	// If the first query parameter is not code=, data keeps the whole
                    	// remainder of the request line and is still passed to the listener.
                    	if(datas2[0].startsWith("code="))
                    	{
                    		int codeEnd = datas2[0].indexOf(" HTTP/1.1");
                    		if(codeEnd < 0)
                    			codeEnd = datas2[0].length();
                    		data = datas2[0].substring(5, codeEnd);
                    	}
                    	
                    	if(mListener != null)
                    		mListener.receiveCodeData(data);
                    }
                    
                	
                	// A reply is sent for every request read, including ones that are not GET
                	// /code, and data is empty in that case. Content-Length is the body's char
                	// count, excluding the trailing newline.
                	String responsedata = String.format("<html><body>Code=%s</body></html>", data);
					String response = "HTTP/1.1 200 OK\r\n" +
				        "Date: " + new Date().toString() + "\r\n" +
				        "Content-Length: " + responsedata.length() + "\r\n" +
				        "\r\n" +
				        responsedata + "\n";
					
					sendMessage(clientOutputStream, response);
                	
                    // Returns false, which closes the client, when the last read got zero bytes or
                    // the service is stopping. Otherwise the connection stays open for another
                    // read.
                    return !((numberOfBytesRead == 0) || (bwork == false));
                }
                else return true;
        }

        // Reached when the first byte was zero or unreadable, or the socket is not connected. A
        // false value closes the client.
        return bcanRead;
    }
}
