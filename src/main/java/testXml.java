import cn.org.bjca.security.SecurityEngineDeal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Demo driver that signs one XML file, then verifies and inspects a second file. A missing input
 * stops method() with its IOException; readFile returns null on an empty file, so new String(...)
 * throws and stops method().
 */
public class testXml {
	
	
	public static void main(String[] args) {
		try {
			method();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void method() throws Exception {
		SecurityEngineDeal sed = SecurityEngineDeal.getInstance();
		// Bytes become text as UTF-8, and the result is written back as UTF-8.
		byte[] readData2 = testXml.readFile("c:/test44.xml");
		String signData = sed.signDataXML(new String(readData2, "UTF-8"));
		testXml.writeFile(signData.getBytes("UTF-8"),"c:/ddd2.xml");
		
		// Verification and the info queries read aaa.xml, not the ddd2.xml that was just written.
		byte[] readData = testXml.readFile("c:/aaa.xml");
		
		boolean isSuccess = sed.verifySignedDataXML(new String(readData, "UTF-8"));
		if(isSuccess){
			System.out.println("成功");
		}else{
			System.out.println("失败");
		}
		// Asks for info types 1 through 6 from the same signed document.
		for(short i=1;i<7;i++){
			String info = sed.getXMLSignatureInfo(new String(readData, "UTF-8"),i);
			System.out.println(info);
		}
		
	}
	
	/* 读取文件 */
	public static byte[] readFile(String filePath) throws IOException {
		BufferedInputStream bins = null; // 输入缓冲流
		byte[] bfile = null; // 存放输入流
		try {
			// 以二进制读取文件
			bins = new BufferedInputStream(new FileInputStream(filePath), 1024);
			// An empty file leaves bfile null, so callers get null, not a zero-length array.
			if (bins.available() > 0) {
				bfile = new byte[bins.available()];
				bins.read(bfile);
			}
			bins.close();
		} finally {
			try {
				if (bins != null) {
					bins.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return bfile;
	}

	public static void writeFile(byte[] bContent, String filePath) {
		BufferedOutputStream bouts = null;
		
		try {
			// 以二进制形式存放
			bouts = new BufferedOutputStream(new FileOutputStream(filePath),
	                1024);
			// Errors are only printed, so the caller cannot tell whether the file was written.
			bouts.write(bContent);
			bouts.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (bouts != null) {
					bouts.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
