/*
 * Carries an OTA image's metadata alongside its contents. Passing a stream to setImage_File_Stream
 * reads up to 257000 bytes into a byte buffer and copies every slot into an int array, which
 * getImage_File_Stream_int returns. Path, manufacturer, version, device type and the load flag are
 * plain fields, set and read separately.
 */
package com.galdaro.gateway.OTA;

import java.io.FileInputStream;
import java.io.IOException;

public class ImageFile {
	private String Path_of_Image_file = null;
	private int manufacturer = 0x5858;
	private int soft_version = 0x0000; 
	private int Device_type  = 0x0000;
	private FileInputStream image_File_Stream = null;
	private byte[] image_File_Stream_Bytes = new  byte[257000];

	private int[]  image_File_Stream_int = new  int[257000];
	private boolean Loard_image_is_ok = false;
	
	public String getPath_of_Image_file() {
		return Path_of_Image_file;
	}
	public void setPath_of_Image_file(String path_of_Image_file) {
		Path_of_Image_file = path_of_Image_file;
		
	}
	public int getManufacturer() {
		return manufacturer;
	}
	public void setManufacturer(int manufacturer) {
		this.manufacturer = manufacturer;
	}
	public int getSoft_version() {
		return soft_version;
	}
	public void setSoft_version(int soft_version) {
		this.soft_version = soft_version;
	}
	public int getDevice_type() {
		return Device_type;
	}
	public void setDevice_type(int device_type) {
		Device_type = device_type;
	}
	public FileInputStream getImage_File_Stream() {
		return image_File_Stream;
	}
	public void setImage_File_Stream(FileInputStream image_File_Stream) {
		this.image_File_Stream = image_File_Stream;
		
    	try {
			// Reads fill at most 257000 bytes; positions past the bytes read stay zero,
			// yet all 257000 are copied.
			int total = 0;
			int n;
			// read may return fewer bytes than requested, so the loop keeps reading at offset
			// total until the buffer is full or read returns -1.
			while (total < image_File_Stream_Bytes.length
					&& (n = this.image_File_Stream.read(image_File_Stream_Bytes, total, image_File_Stream_Bytes.length - total)) > 0) {
				total += n;
			}
			for(int i=0;i<image_File_Stream_Bytes.length;i++){
				// Java sign-extends each byte, so a stored 0xFF becomes -1 here, not 255.
				image_File_Stream_int[i] = image_File_Stream_Bytes[i];
			}
		} catch (IOException e) {
			
			// Rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}
	
	public int[] getImage_File_Stream_int() {
		return image_File_Stream_int;
	}

	public boolean isLoard_image_is_ok() {
		return Loard_image_is_ok;
	}
	public void setLoard_image_is_ok(boolean loard_image_is_ok) {
		Loard_image_is_ok = loard_image_is_ok;
	}
	
}
