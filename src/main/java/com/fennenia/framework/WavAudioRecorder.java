package com.fennenia.framework;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records 16-bit mono PCM at 44100 Hz to a temporary file on a background thread, then writes it
 * with a WAV header on stop. All state is static, so only one recording runs at a time.
 */
public class WavAudioRecorder
{
	private final static short recorder_bpp = 16;
	private static String saveFilePathName;
	private static String tmpFilePathName;
	private static final int frequency = 44100;
 
	private static int recBufSize;
	private static AudioRecord audioRecord;
	private static volatile boolean isRecording;
	private static Thread writerThread;
	
	 // 声道设置
    private static int channel = AudioFormat.CHANNEL_IN_MONO;
 
    // 编码设置
    private static int encodingBitRate = AudioFormat.ENCODING_PCM_16BIT;
	
	public static void StartRecord(String _filePathName)
	{
		saveFilePathName = _filePathName;
		
		// The minimum buffer size for this format also sets the read size and the copy buffer
		// size.
		recBufSize= AudioRecord.getMinBufferSize(frequency, channel, encodingBitRate);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,frequency, channel, encodingBitRate, recBufSize);
		audioRecord.startRecording();
		// Set before the writer thread starts, so its loop does not exit at once.
		isRecording = true;
		 
		 // 开启音频文件写入线程
		 writerThread = new Thread(new Runnable() {
			 @Override 
			 public void run() 
			 { 
				 writeAudioDataToFile();
			 } 
		}, "AudioRecorder Thread");
		 writerThread.start();
		
	}
	
	
	public static void StopRecord()
	{
		if(null != audioRecord)
		{
            // Clearing the flag ends the writer loop on its next pass; stop ends a blocked read.
            // The writer is waited for, so it has written its last read and set the temporary
            // file's name before the recorder is released and the file copied.
            isRecording = false;//停止文件写入
            audioRecord.stop();
            try {
                writerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            audioRecord.release();//释放资源
            audioRecord = null;
         // 将临时文件保存到指定的路径
				copyWaveFile(tmpFilePathName, saveFilePathName);
				
				// 删除临时文件
				File tmpFile = new File(tmpFilePathName);
				tmpFile.delete();
		}
	}
	
	private static void copyWaveFile(String inFilename,String outFilename)
	{
		byte[] data = new byte[recBufSize];
		try (FileInputStream in = new FileInputStream(inFilename);
			RandomAccessFile out = new RandomAccessFile(outFilename,"rw")) {
			
			// Sizes for a data length n: data chunk n, RIFF size n+36 (4 "WAVE" + 24 fmt chunk + 8
			// data header). Byte rate is 2*44100 = 88200 for mono 16-bit.
			int totalPCMAudioLen = (int) in.getChannel().size();
			
			WriteWaveFileHeader(out, totalPCMAudioLen,
					totalPCMAudioLen + 36, frequency, (short)1,
					2 * frequency);
			
			int count;
			while((count = in.read(data)) != -1)
			{
				out.write(data, 0, count);
			}
			in.close();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	 // 这里得到可播放的音频文件
    private static void WriteWaveFileHeader(RandomAccessFile out,int totalPCMAudioLen,int totalDataLen, int longSampleRate,short channels,int byteRate) throws IOException 
    {
    	out.setLength(0); // Set file length to 0, to prevent unexpected behavior in case the file already existed  
    
	    out.writeBytes("RIFF");  
	    // reverseBytes is needed because RandomAccessFile writes big-endian and WAV fields are
	    // little-endian.
	    out.writeInt(Integer.reverseBytes(totalDataLen)); // RIFF chunk size, PCM data length + 36   
	    out.writeBytes("WAVE");  
	    out.writeBytes("fmt ");  
	    out.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16 for PCM   
	    out.writeShort(Short.reverseBytes((short) 1)); // AudioFormat, 1 for PCM   
	    out.writeShort(Short.reverseBytes(channels));// Number of channels, 1 for mono, 2 for stereo  
	    out.writeInt(Integer.reverseBytes(longSampleRate)); // Sample rate   
	    out.writeInt(Integer.reverseBytes(byteRate)); // Byte rate, SampleRate*NumberOfChannels*BitsPerSample/8  
	    // Mono: 1*16/8 = 2 bytes per frame.
	    out.writeShort(Short.reverseBytes((short) (channels * 16 / 8))); // Block align, NumberOfChannels*BitsPerSample/8  
	    out.writeShort(Short.reverseBytes((short) recorder_bpp)); // Bits per sample   
	    
	    out.writeBytes("data");  
	    out.writeInt(Integer.reverseBytes(totalPCMAudioLen)); // Data chunk size  
    }
		
	/**
	 * Runs on the recorder thread and needs DDMActivity.sInstance to be set. The temporary file is
	 * named from the current time in milliseconds.
	 */
	private static void writeAudioDataToFile() 
	{ 
		  // 写入文件
		    tmpFilePathName =  DDMActivity.sInstance.getFilesDir() + "/" + System.currentTimeMillis() + ".wav";
		    
            byte[] data = new byte[recBufSize];
		    FileOutputStream os = null;
		    try 
		    {
		        os = new FileOutputStream(tmpFilePathName);
		    } catch (FileNotFoundException e) {
		        e.printStackTrace();
		    }
		    if (null != os) {
		        int read = 0;// 存储录制进度
		        
		        while (isRecording ) { // 根据开始录制判断是否有录制数据输入
		            read = audioRecord.read(data, 0, recBufSize);
		            // Error codes are negative; only the bytes read are written.
		            if (read > 0) {
		                try {
		                    os.write(data, 0, read);
		                } catch (IOException e) {
		                    e.printStackTrace();
		                }
		            }
		        }
		        try {
		            os.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		    }
	}
}
