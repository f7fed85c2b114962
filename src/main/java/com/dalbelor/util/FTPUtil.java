/*
 * Wraps a single commons-net FTPClient in a lazily created singleton to upload log files and text
 * messages, download a firmware image and an app package, and read a version file. The
 * task-starting methods run their work on an AsyncTask and return a constant right away. Their
 * outcomes reach the rest of the app only as intents passed to BeaconController's broadcast. Each
 * operation connects on demand through initFTPSetting, using the server settings stored in the
 * instance fields. On its normal path it logs out and disconnects at the end, so the next
 * operation opens a fresh connection with the same stored settings.
 */
package com.dalbelor.util;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Environment;

import com.zenteren.ibeacon.BeaconController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FTPUtil {
	private static String mFtpAddress = "ftp-server.example";
	private static int mFtpPort = 2121;
	private static String mFtpUserName= "ftp_user";
	private static String mFtpPassword = "<FTP_PASSWORD>";

	private String mOadFilePath = "/storage/emulated/0/Download/";


    private FTPUtil() {
		ftpClient = new FTPClient();     
	}
	
	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static FTPUtil getInstance(){
		if(ftpUtilInstance == null){
			ftpUtilInstance = new FTPUtil();
		}
		return ftpUtilInstance;
	}
	
	
	/**
	 * Connects with the default server settings, which also become the stored settings that later
	 * reconnects reuse.
	 */
	public boolean initFTPSetting(){
        return initFTPSetting(mFtpAddress, mFtpPort, mFtpUserName, mFtpPassword);
	}
	
    /**
     * Saves the arguments into the instance fields before connecting, so later on-demand
     * reconnects in the other methods use these values. The return value is true only when the
     * connection and login both succeed.
     */
    public boolean initFTPSetting(String FTPUrl, int FTPPort, String UserName, String UserPassword) {
    	this.FTPUrl = FTPUrl;
    	this.FTPPort = FTPPort;
    	this.UserName = UserName;
    	this.UserPassword = UserPassword;

    	try {
    		ftpClient.setConnectTimeout(connectTimeout);
			int reply;
			ftpClient.connect(FTPUrl, FTPPort);
			// set passive mode
			ftpClient.enterLocalPassiveMode();
			// log in
			ftpClient.login(UserName, UserPassword);
			// The reply code read here is the one for the login command, so a rejected user name
			// or password takes the false branch.
			reply = ftpClient.getReplyCode();
			// login failed
			if (!FTPReply.isPositiveCompletion(reply)) {				
				// Disconnecting on a failed login leaves isConnected false, so the next operation
				// retries the whole connect and login.
				ftpClient.disconnect();
				Log.i("ftp client disconnect");
				return false;
			}
			Log.i("ftp connect ok");

		} catch (final Exception e) {				
			e.printStackTrace();
			// a client left connected would be taken as logged in by the next call
			try {
				ftpClient.disconnect();
			} catch (IOException ignored) {
			}
			return false;
		}
    	return true;
    }

    


	/**
	 * Uploads every regular file in the log folder one at a time on a background thread and stops
	 * at the first failure. The return value is always false, whatever happens; the outcome
	 * arrives only in the broadcast.
	 */
	public boolean uploadFile(){
		
		AsyncTask<String, Integer, Boolean> task = new AsyncTask<String, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				boolean uploadFlg = false;
				
		    	File folder = FileUtil.getWgxFolder("log");
		    	File[] logFiles = folder.listFiles();
		    	// Subdirectories are skipped, and uploadFlg keeps the result of the last upload
		    	// tried.
		    	for(File file: logFiles){
		    		if(file.isFile()){
		    			Log.i("file name " + file.getName() +" "+ file.getPath());
	    				uploadFlg = uploadFile(file.getPath(), file.getName());
		    			// Stopping here leaves uploadFlg false, so one failed file makes the whole
		    			// batch report failure.
		    			if(uploadFlg == false)
		    				break;
		    		}	    			
		    	}
		    	
		    	if(uploadFlg){
					Intent intent = new Intent("com.zenteren.ibeacon.ACTION_UPLOAD_LOG");
					intent.putExtra("com.zenteren.ibeacon.ACTION_UPLOAD_LOG", 1);
					BeaconController.getInstance().broadcast(intent);
				} else	{
					Intent intent = new Intent("com.zenteren.ibeacon.ACTION_UPLOAD_LOG");
					// The extra is 1 when every file uploaded. It is 0 when the folder is empty,
					// and -1 otherwise, which includes a failed upload and a folder holding only
					// subdirectories.
					if(logFiles.length == 0){
						intent.putExtra("com.zenteren.ibeacon.ACTION_UPLOAD_LOG", 0);
					}else{
						intent.putExtra("com.zenteren.ibeacon.ACTION_UPLOAD_LOG", -1);
					}
					BeaconController.getInstance().broadcast(intent);
				}
		    	return true;
			}			
		};
		task.execute("");
		return false;
	}

    
    /** 
     * @param FilePath  上传路径（绝对路径）
     * @param FileName	文件名称
     * @return true : 上传成功, false: 上传失败
     */
    public boolean uploadFile(String FilePath, String FileName) {

        // Reconnects only when no connection is open; a failed reconnect is reported as a server
        // error and no file is sent.
        if (!ftpClient.isConnected() && !initFTPSetting(FTPUrl, FTPPort, UserName, UserPassword)) {
			Intent intent = new Intent("com.zenteren.ibeacon.ACTION_APP_UPDATE_NET_ERROR_SERVER");
			BeaconController.getInstance().broadcast(intent);
			return false;
		}

        boolean stored;
        try {       	
			// The target directory depends on the chip type reported by BeaconController.
			// makeDirectory is sent every time, and if the directory already exists its failure is
			// ignored, since the result is not checked. For any other chip type the file goes to
			// the login directory.
			if(BeaconController.getInstance().getChipType() == BeaconController.CHIP_CC2541){
				ftpClient.makeDirectory("/CC2541/Log");
				ftpClient.changeWorkingDirectory("/CC2541/Log");
			}else if(BeaconController.getInstance().getChipType() == BeaconController.CHIP_CC2640){
				ftpClient.makeDirectory("/CC2640/Log");
				ftpClient.changeWorkingDirectory("/CC2640/Log");
			}else if(BeaconController.getInstance().getChipType() == BeaconController.CHIP_NRF51822){
				ftpClient.makeDirectory("/NRF51822/Log");
				ftpClient.changeWorkingDirectory("/NRF51822/Log");
			} 		
			
            ftpClient.setBufferSize(1024);
            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            FileInputStream fileInputStream = new FileInputStream(FilePath);
            
            // The method's result is the server's answer to this store.
            stored = ftpClient.storeFile(FileName, fileInputStream);            
            fileInputStream.close();
            // Logging out and disconnecting after each file means the next call in the batch
            // reconnects through initFTPSetting.
            ftpClient.logout();
            ftpClient.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return stored;
    }
    
	/**
	 * Sends msg as a text file in /Advice on a background thread and always returns true. The
	 * stored result goes out as extra 1 (stored) or 0 (failed, or an I/O error).
	 */
	public boolean uploadInfo(final String msg){
		AsyncTask<String, Integer, Boolean> task = new AsyncTask<String, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {

				if(!ftpClient.isConnected() && !initFTPSetting(FTPUrl, FTPPort, UserName, UserPassword)){
					Intent intent = new Intent("com.zenteren.ibeacon.ACTION_APP_UPDATE_NET_ERROR_SERVER");
					BeaconController.getInstance().broadcast(intent);
					return false;
				}
	            try {
	    			ftpClient.makeDirectory("/Advice");
	    			ftpClient.changeWorkingDirectory("/Advice");
	    			ftpClient.setBufferSize(1024);
	                ftpClient.enterLocalPassiveMode();
	                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
	                
	    			ByteArrayInputStream inputStream = new ByteArrayInputStream(msg.getBytes());

	    			// The file name is the current date-time from TimeUtil plus ".txt", so two
	    			// messages sent within the same timestamp share one name.
	    			boolean stored = ftpClient.storeFile(TimeUtil.getCurrentDateTime()+".txt", inputStream);            
	    			inputStream.close();
	    			ftpClient.logout();
	    			ftpClient.disconnect();
	    			Log.i("ftp upload info stored " + stored);
					Intent intent = new Intent("com.zenteren.ibeacon.ACTION_UPLOAD_ADVICE");
					intent.putExtra("com.zenteren.ibeacon.ACTION_UPLOAD_ADVICE", stored ? 1 : 0);
					BeaconController.getInstance().broadcast(intent);
	            } catch (IOException e) {
					Intent intent = new Intent("com.zenteren.ibeacon.ACTION_UPLOAD_ADVICE");
					intent.putExtra("com.zenteren.ibeacon.ACTION_UPLOAD_ADVICE", 0);
					BeaconController.getInstance().broadcast(intent);
					e.printStackTrace();
	                return false;
	            }
				return true;
			}

		};
		task.execute("");
		return true;
	}
	
	/**
	 * On a background thread, picks the first regular file in the chip type's directory, downloads
	 * it into the working folder, and broadcasts its local path. It always returns true.
	 */
	public boolean downLoadFirmware(){
		AsyncTask<String, Integer, Boolean> task = new AsyncTask<String, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {

				if(!ftpClient.isConnected() && !initFTPSetting(FTPUrl, FTPPort, UserName, UserPassword)){
					Intent intent = new Intent("com.zenteren.ibeacon.ACTION_OAD_NET_ERROR_SERVER");
					BeaconController.getInstance().broadcast(intent);
					return false;
				}
			  
	         try {
					if(BeaconController.getInstance().getChipType() == BeaconController.CHIP_CC2541){
						ftpClient.changeWorkingDirectory("/CC2541");
					}else if(BeaconController.getInstance().getChipType() == BeaconController.CHIP_CC2640){
						ftpClient.changeWorkingDirectory("/CC2640");
					}else if(BeaconController.getInstance().getChipType() == BeaconController.CHIP_NRF51822){
						ftpClient.changeWorkingDirectory("/NRF51822");
					}
				
	            //设置文件类型为二进制文件  
	            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);  
	            FileOutputStream fos = null;               
	                                     
	        	FTPFile[] listFiles = ftpClient.listFiles();
	        	
	        	Log.i("listFiles size "+listFiles.length);
				       	File localFile = null;
	        	// download the first regular file only
	        	for(FTPFile file:listFiles){
	        		if(file.isDirectory())
	        			continue;
	        		
					File folder = FileUtil.getWgxFolder();
					Log.i(folder.getPath());
					localFile = new File(folder.getPath() + "/" + file.getName());
					// A server-supplied name whose resolved path escapes the local folder is
					// skipped, and the loop moves on to the next entry.
					if(!isInsideFolder(folder, localFile)){
						localFile = null;
						continue;
					}

	        		Log.i("filePah "+folder.getPath());
					fos = new FileOutputStream(localFile);
		        	
	        	ftpClient.retrieveFile(file.getName(), fos);
	           	fos.close();  
	        	// Only one file is fetched; the rest of the listing is ignored.
	        	break;
	        	}


	        	
	        	ftpClient.logout();
	        	ftpClient.disconnect();
	        	// localFile is still null here only when no listed entry was usable, and then the
	        	// not-found action is broadcast instead of the start action.
	        	if(localFile != null){
					Intent intent = new Intent("com.zenteren.ibeacon.ACTION_OAD_NET_START");
					intent.putExtra("com.zenteren.ibeacon.EXTRA_FILE_PATH", localFile.getPath());
					BeaconController.getInstance().broadcast(intent);
	        		
	        	}else{
					Intent intent = new Intent("com.zenteren.ibeacon.ACTION_OAD_FILE_NOT\uff3fFOUND");
					BeaconController.getInstance().broadcast(intent);
	        		
	        	}
	            } catch (IOException e) {
					Intent intent = new Intent("com.zenteren.ibeacon.ACTION_OAD_NET_ERROR_SERVER");
					BeaconController.getInstance().broadcast(intent);
					e.printStackTrace();
	            }
				return true;
			}

		};
		task.execute("");
		return true;
	}
	
	
	/**
	 * Downloads the first entry in /APP whose name contains ".apk" into a folder on external
	 * storage. It broadcasts start, percentage progress and then install, and always returns true.
	 */
	public boolean downLoadApk(){
		AsyncTask<String, Integer, Boolean> task = new AsyncTask<String, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {

				if(!ftpClient.isConnected() && !initFTPSetting(FTPUrl, FTPPort, UserName, UserPassword)){
					Intent intent = new Intent("com.zenteren.ibeacon.ACTION_APP_UPDATE_NET_ERROR_SERVER");
					BeaconController.getInstance().broadcast(intent);
					return false;
				}
			  
	         try {
				ftpClient.changeWorkingDirectory("/APP");
	            //设置文件类型为二进制文件  
	            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);  
	            FileOutputStream fos = null; 
	                                     
	        	FTPFile[] listFiles = ftpClient.listFiles();
	        	
	        	Log.i("listFiles size "+listFiles.length);
	        	File localFile = null;
	        	// download the first apk file only
	        	for(FTPFile file:listFiles){
	        		// The test is contains, not endsWith, so a name like "app.apk.bak" also
	        		// qualifies.
	        		if(file.isDirectory() || !file.getName().contains(".apk"))
	        			continue;
	        		
	        		File folder = new File(Environment.getExternalStorageDirectory(), "zenteren");
	        		if(!folder.exists()){
	        			folder.mkdir();
	        		}
	        		if(!isInsideFolder(folder, new File(folder.getPath() + "/" + file.getName()))){
	        			continue;
	        		}

					// The start broadcast carries the target path before any bytes have been
					// transferred.
					Intent intent = new Intent("com.zenteren.ibeacon.ACTION_APP_UPDATE_NET_START");
					intent.putExtra("com.zenteren.ibeacon.EXTRA_FILE_PATH", folder.getPath()+"/"+file.getName());
					BeaconController.getInstance().broadcast(intent);
	        		
	        		Log.i(folder.getPath());
	        		localFile = new File(folder.getPath() + "/" + file.getName());
	        		
	        		Log.i("filePah "+folder.getPath());
	        			fos = new FileOutputStream(localFile);
	        			InputStream retrieveFileStream = ftpClient.retrieveFileStream(file.getName());
	        			if (retrieveFileStream == null) {
	        				fos.close();
	        				// A null stream means the server refused the transfer. The reply text
	        				// becomes the IOException message, and the catch block turns it into a
	        				// server-error broadcast.
	        				throw new IOException(ftpClient.getReplyString());
	        			}
	        			byte[] buf = new byte[1024];
	        			int bytesum = 0;  
	        	         
	        			int byteread = 0;  
	        			int percentsaved = 0;
	        			while ((byteread = retrieveFileStream.read(buf)) != -1)  
				{                
	        				bytesum += byteread;                

	        				fos.write(buf, 0, byteread);  
	        				intent = new Intent("com.zenteren.ibeacon.ACTION_APP_UPDATE_PERCENT");
							// The multiplication is done in long so large files cannot overflow
							// int. For example, 512 bytes read of a 2048-byte file gives 51200 /
							// 2048 = 25.
							int percent = (int)(bytesum * 100L / file.getSize());
							// broadcast only when the percentage changes
							if(percentsaved != percent){
								intent.putExtra("com.zenteren.ibeacon.EXTRA_UPDATE_PERCENT", percent);
								BeaconController.getInstance().broadcast(intent);
							}
							percentsaved = percent;
	        				Log.i("percent "+percentsaved + " byte "+ bytesum);
	        			}  
	        			retrieveFileStream.close();  
	        			fos.close();  
	        			// After retrieveFileStream, completePendingCommand must read the
	        			// transfer's final reply before the connection can accept logout or any
	        			// other command.
	        			ftpClient.completePendingCommand();
	        			BeaconController.getInstance().broadcast(new Intent("com.zenteren.ibeacon.ACTION_APP_UPDATE_INSTALL"));
	        			break;
	        		}

	        		ftpClient.logout();
	        		ftpClient.disconnect();
	        		
	        		Log.i("update ok");
	            } catch (IOException e) {
					Intent intent = new Intent("com.zenteren.ibeacon.ACTION_APP_UPDATE_NET_ERROR_SERVER");
					BeaconController.getInstance().broadcast(intent);
					e.printStackTrace();
	            }
				return true;
			}

		};
		task.execute("");
		return true;
	}
	
	
	/**
	 * Reads version.txt from /APP and broadcasts the whole file text when an update is due, or
	 * "NO" otherwise. It always returns true, even when the connection fails, and a failed connect
	 * sends no broadcast at all.
	 */
	public boolean AppUpdateCheck(final PackageInfo curVersion){
		AsyncTask<String, Integer, Boolean> task = new AsyncTask<String, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {

				if(!ftpClient.isConnected()){
					Log.i("notConnected");
					if(!initFTPSetting(FTPUrl, FTPPort, UserName, UserPassword)){
						return false;						
					}
								
				}else{
					Log.i("isConnected");
				}
			  
	         try {
				ftpClient.changeWorkingDirectory("/APP");
	            //设置文件类型为二进制文件  
	            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);  
	                                     
	        	FTPFile[] listFiles = ftpClient.listFiles();
	        	
	        	Log.i("listFiles size "+listFiles.length);
	        	boolean appShouldUpdate = false;
	        	for(FTPFile file:listFiles){
	        		if(file.getName().equals("version.txt")){
	        			InputStream in = ftpClient.retrieveFileStream(file.getName());
	        			if (in == null) {
	        				throw new IOException(ftpClient.getReplyString());
	        			}
	        			byte[] readBuff = new byte[64];
	        			// A single read of at most 64 bytes, so only the start of a longer file is
	        			// seen. Each byte is turned into one char.
	        			int size = in.read(readBuff);
	        			Log.i("read size="+size);
	        			StringBuffer newVer = new StringBuffer();
	        			for(int i=0; i<size; i++){
	        				newVer.append((char)readBuff[i]);
	        			}
	        			Log.i("getInfo "+newVer);
	        			// The text is split on "//", so "2.1//notes" gives version[0] = "2.1";
	        			// text without "//" is answered with "NO".
	        			String []version = newVer.toString().split("//");
	        			if(version.length < 2)
	        			{					
	        				in.close();
	        				ftpClient.logout();
	        				ftpClient.disconnect();
							Intent intent = new Intent("com.zenteren.ibeacon.ACTION_APP_UPDATE_CHECK");
							intent.putExtra("com.zenteren.ibeacon.EXTRA_APP_UPDATE_CHECK_RESULT", "NO");
							BeaconController.getInstance().broadcast(intent);
	        				return false;
	        			}
	        			for(int i=0;i<version.length;i++)
	        				Log.i(version[i]);
	        			in.close();  
	        			
	        			// a leading 'F' forces the update
	        			if(readBuff[0] == 'F'){
	        				appShouldUpdate = true;
	        			}else {

							if (curVersion != null) {
								appShouldUpdate = StringUtil.compareVersion(version[0], curVersion.versionName);
							} else {
								// With no installed version known, the whole file text is passed
								// to compareVersion along with null.
								appShouldUpdate = StringUtil.compareVersion(newVer.toString(), null);
							}

						}
						Intent intent = new Intent("com.zenteren.ibeacon.ACTION_APP_UPDATE_CHECK");
						intent.putExtra("com.zenteren.ibeacon.EXTRA_APP_UPDATE_CHECK_RESULT", appShouldUpdate ?  newVer.toString(): "NO" );
						BeaconController.getInstance().broadcast(intent);
	        			break;
	        		}
	        		
				}
	        	
				ftpClient.logout();
				ftpClient.disconnect();
	            } catch (IOException e) {
					Intent intent = new Intent("com.zenteren.ibeacon.ACTION_APP_UPDATE_NET_ERROR_SERVER");
					BeaconController.getInstance().broadcast(intent);
					e.printStackTrace();
	            }
				return true;
			}
		

		};
		task.execute("");
		return true;
	}
		
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
	 * test.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		// The trailing separator stops a sibling that shares a prefix from passing: base
		// "/data/dl" becomes "/data/dl/", which "/data/dl2/x" does not start with.
		if(!base.endsWith(File.separator)){
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
		
    private static FTPUtil ftpUtilInstance = null;
	/**
	 * The one client is shared by every background task and by the synchronous uploadFile(String,
	 * String).
	 */
	private FTPClient ftpClient = null;
	
    
	//the address of the ftp server
	private String FTPUrl = mFtpAddress;
    //the port number of ftp server
    private int FTPPort = mFtpPort;
    private String UserName = mFtpUserName;
    private String UserPassword = mFtpPassword; 
    
    /**
     * Passed to setConnectTimeout, which takes milliseconds, so a connect attempt waits up to five
     * seconds.
     */
    private final int connectTimeout = 5000;
}
