package com.priritia.util.console;

import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.uuid.UUID;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;
import edu.emory.mathcs.backport.java.util.concurrent.locks.Lock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.ReentrantLock;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class SocketConsole extends Console {
	private static transient Logger log = LoggerFactory.getLogger(SocketConsole.class);
	private static final long RETRY_DELAY=10000L;
	private final String clientId;
	private final String host;
	private final int port;
	private final AtomicBoolean connected = new AtomicBoolean(false);
	private final Lock lock = new ReentrantLock();
	private Socket socket;
	private BufferedWriter out;
	private BufferedReader in;
	
	public SocketConsole(String host)throws IOException{
		this(host,SocketController.DEFAULT_PORT);
	}
	
	public SocketConsole(String host,int port)throws IOException{
		UUID uuid = new UUID();
		clientId = uuid.getUUID();
		this.host = host;
		this.port = port;
	}

	public synchronized void startWork() {
		if(connected.get())return;
		Runnable work = new Runnable(){
			public void run() {
				connectController();
			}};
		WorkDistributor.getWorkDistributorSingleton().doWork(2, work);		
	}

	private void sendLine(String line)throws IOException{
		out.write(line);
		out.newLine();
		out.flush();		
	}
	
	private void connectController() {
		//防止多线程访问时导致多次连接
		if(connected.get())return;
		if(!lock.tryLock())return ;
		boolean setupFailed = false;
		try{
			while(!connected.get()){
				try {
					socket = new Socket(host,port);
					connected.set(true);
				} catch (Exception e) {
					//socket不能正常连接上
					log.info(new StringBuffer().append(host).append(":").append(port).append(" ").append(e).toString());
					try {
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException e1) {
						return;
					}					
				}
			}
			try {
				socket.setSoTimeout(SocketController.SO_TIME_OUT);
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
				sendLine(SocketController.HELLO+clientId);
			} catch (IOException e) {
				log.error("",e);
				setupFailed = true;
				return ;
			}
			log.info(new StringBuffer().append("socket console connect to ").append(host).append(":").append(port).toString());
			Runnable heartbeatWork = new Runnable(){
				public void run() {
					doHeartbeat();
				}
			};
			WorkDistributor.getWorkDistributorSingleton().doWork(2, heartbeatWork);
			Runnable readWork = new Runnable(){
				public void run() {
					doReceive();
				}
			};
			WorkDistributor.getWorkDistributorSingleton().doWork(2, readWork);		
		}finally{
			lock.unlock();
			if(setupFailed)release();
		}
	}

	public void doHeartbeat(){
		try{
			while(connected.get()){
				try {
					Thread.sleep(SocketController.DELAY);
				} catch (InterruptedException e) {
					break;
				}
				try {
					sendLine(SocketController.HEARTBEAT);
				} catch (IOException e) {
					break;
				}
			}
		}finally{
			release();
		}
	}
	
	public void doReceive(){
		try{
			while(connected.get()){
				try {
					String line = in.readLine();
					if(line==null)break;
					fireListener(line);
				} catch (IOException e) {
					break;
				}
			}		
		}finally{
			release();
		}
	}

	private void release() {
		if(out !=null){
			try {
				out.close();
			} catch (IOException e) {
				log.error("",e);
			}
			out = null;
		}
		if(in !=null){
			try {
				in.close();
			} catch (IOException e) {
				log.error("",e);
			}
			in = null;
		}
		close();
		connected.set(false);
		startWork();		
	}

	public void close() {
		if(socket!=null){
			try {
				socket.close();
			} catch (IOException e) {
				log.error("",e);
			}
			socket = null;			
		}		
	}

	public AtomicBoolean getConnected() {
		return connected;
	}

	public static void main(String[] args) {
		try {
			System.out.println("SocketConsole start running...");
			SocketConsole console = new SocketConsole("127.0.0.1");
			console.addListener(new MethodConsoleListener(){
			});
		} catch (IOException e) {
			log.error("",e);
		}
	}
}
