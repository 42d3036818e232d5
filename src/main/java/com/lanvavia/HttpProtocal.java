/*
 * Sends form fields, metadata parts and JPEG images as one multipart/form-data POST on a
 * background thread and routes the reply to handlers. A caller adds parameters, bitmaps and
 * metadata, optionally sets handlers, then calls callBackHttp, which appends the method field and
 * starts the request. The first line of the reply is parsed as JSON. result true goes to the
 * result handler and false to the error handler. No reply at all goes to the timeout handler,
 * whose retry button re-sends the same collected data.
 */
package com.lanvavia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class HttpProtocal {
	
	/**
	 * Static and public, so changing either value changes the address for every later request.
	 */
	public static String URL ="http://api-host.example/";	
	public static String API = "api/push/api.php";
	
	
	/**
	 * Parallel to _values: index i of each list forms one form field, and both are appended
	 * together.
	 */
	private ArrayList <String> _params = new ArrayList <String> ();
	private ArrayList <String> _values = new ArrayList <String> ();
	private Handler _resultHandler = null;
	private Handler _errorHandler = null;
	private Handler _timeoutHandler = null;
	private Context _context;
	/**
	 * The list index i is sent as upload_file[i+1]; null slots are skipped.
	 */
	private ArrayList <Bitmap> _bitmapDatas = new ArrayList <Bitmap> ();
	/**
	 * When set, replaces API after the base URL.
	 */
	private String _directApiAddr = null;
	
	/**
	 * Also gates the error alert and the timeout retry dialog, not only a loading view.
	 */
	private boolean _showLoading = true;
	
	/**
	 * Index i is sent as a hash[i+1] part; null slots are skipped.
	 */
	private ArrayList <String> _metaDatas = new ArrayList <String> ();
	
	
	/**
	 * With a null context no error or timeout handler exists, so server errors and empty replies
	 * are silent unless setErrorHandler is used.
	 */
	public HttpProtocal(Context context){
		if(context != null)
		{
			_context = context;
			// A Handler made without a looper binds to the constructing thread's looper, so the
			// instance must be built on a thread that has one.
			_errorHandler = new Handler(){
				public void handleMessage(Message msg)
				{
					// 서버가 오류 메시지를 보냈을 때
					JSONObject json = (JSONObject) msg.obj;
					try
					{
						// The alert appears only when loading is shown and errmsg is non-empty; a
						// missing errmsg throws and is ignored below.
						if(_showLoading && !json.isNull("errmsg") && !json.getString("errmsg").equals(""))
						{
							AlertDialog.Builder alert_confirm = new AlertDialog.Builder(_context);
						      alert_confirm.setMessage(json.getString("errmsg"));
					    	  alert_confirm.setPositiveButton("확인",
					    	      new DialogInterface.OnClickListener() {
					    	          public void onClick(DialogInterface dialog, int which) {
					    	          }
					    	      });
					    	  AlertDialog alert = alert_confirm.create();
					    	  alert.show();
						}
					}catch(Exception ex)
					{
						
					}
				}
			};
			_timeoutHandler = new Handler(){
				public void handleMessage(Message msg)
				{
					// HTTP요청에 응답이 없을때
					AlertDialog.Builder alert_confirm = new AlertDialog.Builder(_context);
				      alert_confirm.setMessage("연결상태가 좋지 않습니다.\n재시도 하시겠습니까?");
				      alert_confirm.setPositiveButton("확인",
				          new DialogInterface.OnClickListener() {
				    	  public void onClick(DialogInterface dialog, int which) {
				    		  // Retries with the same fields; startCall is used instead of
				    		  // callBackHttp so no second method field is added.
				    		  startCall();
				          }
				      });
				      alert_confirm.setNegativeButton("취소",
				          new DialogInterface.OnClickListener() {
				    	  public void onClick(DialogInterface dialog, int which) {
				          }
				      });
				      AlertDialog alert = alert_confirm.create();
				      alert.show();
				}
			};
		}
	}
	
	public void setResultHandler(Handler handler){
		_resultHandler = handler;
	}
	
	public void setErrorHandler(Handler handler){
		_errorHandler = handler;
	}
	
	public void addParam(String param, String value){
		_params.add(param);
		_values.add(value);
	}
	
	public void addBitmap(Bitmap bm){
		 
		_bitmapDatas.add(bm);
	}
	
	public void setBitmap(Bitmap bm, int idx){
		 
		// Pads with nulls so set cannot go out of range; for an empty list and idx 2 it becomes
		// [null, null, bm].
		for(int i=0;i<=idx;i++)
		{
			if(i>=_bitmapDatas.size())
			{
				_bitmapDatas.add(null);
			}
		} 
		_bitmapDatas.set(idx, bm);
	}
	
	public void setMetaData(String metaData, int idx){
		// Same padding as setBitmap, e.g. idx 1 on an empty list gives [null, metaData].
		for(int i=0;i<=idx;i++)
		{
			if(i>=_metaDatas.size())
			{
				_metaDatas.add(null);
			}
		} 
		_metaDatas.set(idx, metaData);
		Log.i("DATA", "_metaDatas:"+_metaDatas.size()+"\tidx, metaData:"+metaData);
	}
	
	/**
	 * The value is sent twice: as an ordinary field and as a hash part numbered by its position in
	 * _metaDatas, so after setMetaData(x, 1) it becomes hash[3].
	 */
	public void addMetaData(String name, String metaData){
		
		_params.add(name);
		_values.add(metaData);
		_metaDatas.add(metaData);
	}
	
	public void setDirectApiAddr(String addr){
		_directApiAddr = addr;
	}
	
	public void setShowLoading(boolean show){
		_showLoading = show;
	}
	
	public void callBackHttp(String method){
		// Each call appends another method field, so reusing one instance sends several.
		addParam("method", method);
		
		startCall();
	}
	
	private void startCall()
	{
		Thread th = new Thread(new Runnable(){
			public void run() {
				callThread();
			}
		});
		// The request runs off the caller's thread; as a daemon, this thread does not keep the
		// process alive.
		th.setDaemon(true);
		th.start();
	}
	
	private void callThread(){

		String urlStr = URL+API;   
		if(_directApiAddr != null)
			urlStr = URL+_directApiAddr;
		
		URL url;
        HttpURLConnection urlConn = null;
        DataOutputStream dos = null;
        String line = null;

		int bytesRead, bytesAvailable, bufferSize;
	    byte[] buffer;
	    int maxBufferSize = 1024;
	    
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // Each part starts with "--" plus this boundary and a CRLF; the body ends with
        // "--*****--".
        String boundary = "*****";
        // Builds a query-style string only for the log line after the request.
        String param = "?";		
		try
		{
			
			url = new URL(urlStr);
			urlConn = (HttpURLConnection)url.openConnection();
			
			urlConn.setRequestMethod("POST");
			
			urlConn.setUseCaches(false);
		    urlConn.setDoOutput(true);
		    urlConn.setDoInput(true);

		    if(_bitmapDatas.size()>0)
		    {
		    	urlConn.setConnectTimeout(10000);
			    urlConn.setReadTimeout(10000);
		    }
		    else
		    {
		    	urlConn.setConnectTimeout(10000);
			    urlConn.setReadTimeout(10000);
		    }
		    
		    urlConn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
		    dos = new DataOutputStream(urlConn.getOutputStream());
		    
		    
		    for(int i=0; i<_params.size(); i++)
		    {
		    	dos.writeBytes(twoHyphens + boundary + lineEnd);
	    		// The value is URL-encoded inside the part, e.g. "a b" is sent as "a+b".
	    		dos.writeBytes("Content-Disposition: form-data; name=\"" + _params.get(i)+ "\"\r\n\r\n"+URLEncoder.encode(_values.get(i), "UTF-8"));
			    dos.writeBytes(lineEnd);
			    param += _params.get(i) + "=" + _values.get(i) +"&"; 
		    }
		    
		    if(_metaDatas.size()>0)
		    {
		    	Log.d("DATA", "=======================================yoo==================================");
		    	for(int i=0; i<_metaDatas.size(); i++)
		    	{
		    		String metaData = _metaDatas.get(i);
		    		Log.v("DATA", "http_metaData:"+metaData);
		    		if(metaData == null)
		    			continue;
		    		dos.writeBytes(twoHyphens + boundary + lineEnd);
		    		// Only a header is written, with the metadata as filename and an empty body;
		    		// numbering keeps index gaps, so [null, x] sends only hash[2].
		    		dos.writeBytes("Content-Disposition: form-data; name=\"" + "hash[" + (i+1)+ "]\";filename=\""+_metaDatas.get(i)+"\""+lineEnd);
		    		dos.writeBytes(lineEnd);
			    	Log.d("DATA","data:"+_metaDatas.get(i));
		    	}
		    	Log.d("DATA", "=======================================end==================================");
		    }
		    
		    if(_bitmapDatas.size()>0)
		    {
		    	for(int i=0; i<_bitmapDatas.size(); i++)
		        {
		    		Bitmap bm = _bitmapDatas.get(i);
		    		if(bm == null)continue;
		    		dos.writeBytes(twoHyphens + boundary + lineEnd);
		    		dos.writeBytes("Content-Disposition: form-data; name=\"" + "upload_file[" + (i+1)+ "]\";filename=\"" + "file.jpg" + "\"" +lineEnd);
			    	dos.writeBytes(lineEnd);
			    	
			    	//Bitmap To Bytes
		    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    		// Each bitmap is compressed to a JPEG in memory at quality 100 before being
		    		// copied into the request.
		    		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		    		byte[] imageInByte = baos.toByteArray();
		    		ByteArrayInputStream bais = new ByteArrayInputStream(imageInByte);
		    		
		    		bytesAvailable = bais.available();
			    	Log.d("trace","image byte is " + bytesAvailable);
		 
		    		// Copies in chunks of at most 1024 bytes; 2500 bytes go out as 1024, 1024 and
		    		// 452, then a zero-size read ends the loop.
		    		bufferSize = Math.min(bytesAvailable, maxBufferSize);
		    		buffer = new byte[bufferSize];
		    		bytesRead = bais.read(buffer, 0, bufferSize);
		    		while (bytesRead > 0) 
		    		{
		    			dos.write(buffer, 0, bufferSize);
		    			bytesAvailable = bais.available();
		    			bufferSize = Math.min(bytesAvailable, maxBufferSize);
		    			bytesRead = bais.read(buffer, 0, bufferSize);
		    		}
		    		dos.writeBytes(lineEnd); 
		    		
		    		baos.close();
		    		bais.close();
		        }	
		    	Log.d("trace", "Bitmap is writting");
		    }
		    
		    dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
		    dos.flush();
			dos.close();
			
			InputStream is = urlConn.getInputStream();
		    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		    // Only the first line of the reply is read, so a JSON reply split across lines fails
		    // to parse below.
		    line = rd.readLine();
		    rd.close();
		}
		catch(Exception e)
		{
		    // Any failure leaves line null, which is then treated like a timeout.
		    Log.e("trace", e+"");
		}
		finally
        {
        	if(urlConn != null)
        		urlConn.disconnect();
        }
        
		
		try
		{
			if(_directApiAddr != null)
				Log.d("trace", "HttpPost:"+URL+_directApiAddr+param);
			else
				Log.d("trace", "HttpPost:"+URL+API+param);
			
			Log.d("trace", "HttpResult:"+line);
		}catch(Exception ex)
		{
			
		}
		 
		
		
		if(line != null)
		{
			try{
				JSONObject json = new JSONObject(line);
				Message msg = new Message();
				msg.obj = json;
				// A missing or non-boolean result throws, is logged, and neither handler is
				// called.
				if(json.getBoolean("result")){
					
					if(_resultHandler != null){
						_resultHandler.sendMessage(msg);
					}
				}else
				{
					if(_errorHandler != null){
						_errorHandler.sendMessage(msg);
					}
				}
			}catch(Exception e){
				Log.e("trace", "HttpResult Passing Error");
			}
		}else{
			// The retry dialog appears only when loading is shown; otherwise an empty reply is
			// dropped silently.
			if(_timeoutHandler != null && _showLoading==true){
				_timeoutHandler.sendEmptyMessage(0);
			}
		}
	}
}
