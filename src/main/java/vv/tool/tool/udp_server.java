package vv.tool.tool;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

@SuppressLint("SimpleDateFormat")
public class udp_server
{
	private class listen_thread implements Runnable
	{
		public void run()
		{
			while (IsThreadDisable == true)
			{
				try
				{
					// Datagrams longer than 512 bytes are cut to 512.
					DatagramPacket inPacket = new DatagramPacket(new byte[512],512);
					udpSocket.receive(inPacket);
					String inPacket_string = new String(inPacket.getData(),0,inPacket.getLength()); //接收到的数据是 inPacket_string
					System.out.println(inPacket_string);
				}//try
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}//while

			udpSocket.close();	
		}//run
	}

	public Boolean IsThreadDisable = false;
	public String host = "255.255.255.255"; // where send goes, a broadcast by default
	DatagramSocket udpSocket = null;

	public void StopListen()
	{
		IsThreadDisable = false;
	}
	public boolean StartListen()
	{
		// A socket that the last listener closed on StopListen is opened anew.
		if(udpSocket == null || udpSocket.isClosed())
		{ 
			try 
			{
				udpSocket = new DatagramSocket(8000);
				// The 2000 ms timeout makes receive return regularly, so the loop rechecks
				// IsThreadDisable and stops within about two seconds of StopListen; the timeout
				// exception is caught and the loop continues.
				udpSocket.setSoTimeout(2000);
			}//try 
			catch (SocketException e)
			{
				e.printStackTrace();
				return  false;   
			}
		}

		// Set before the thread starts, so a StopListen right after this call is not undone.
		IsThreadDisable = true;
		new Thread(new listen_thread()).start(); // 启动接收广播的子线程

		return true ;
	}

	/**
	 * Broadcasts msg to port 8904 from the socket bound to port 8000, so StartListen must have run
	 * first; a null msg sends a fixed greeting.
	 */
	public void send(String msg)
	{
		int server_port = 8904;
		if (msg == null)
		{
			msg = "Hello IdeasAndroid!";
		}
		Log.d("UDP Demo", "UDP发送数据:" + msg);
		InetAddress local = null;
		try 
		{
			local = InetAddress.getByName(host);
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		int msg_length = msg.getBytes().length;
		byte[] messageByte = msg.getBytes();

		DatagramPacket p = new DatagramPacket(messageByte, msg_length, local,server_port);
		try 
		{
			udpSocket.send(p);                                   // 用UDP服务发送报
		}//try 
		catch (IOException e)
		{
			e.printStackTrace();
		}//catch 
	}

}//class
