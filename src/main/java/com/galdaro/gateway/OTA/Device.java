package com.galdaro.gateway.OTA;

/*********************************************************************
	Device Model : this is the device type in DeviceList
 */
public class Device {
	
	public int 		Device_Type_Code_RAM 				= 0x00;
	public String 		Device_Type_name_RAM 				= "";               //class name as a string
	public int 		Short_Address_RAM 					= 0x0000;
	public byte[] 		IEEE_Address 						= new byte[8];     //LSB iee
	public int 		Soft_version_of_RuntimeCurrently_RAM= 0;               //soft version of Runtimecurrently, shown as four hex digits
	public int 		Soft_version_of_DownLoard_RAM 		= 0;               //soft version of the downloaded image
	public double      Percent_Of_DownLoarding_RAM 		= 0;               //double 0，0.2, 1.0
	public int         Device_state                        = 0;
	public int         PANID 								= 0xFFFF;    
	public int         Endpoint 							= 0;
	public int         HardWare_Version					= 0x00; 
	public int         image_offset                        = 0;
	public int         len_of_image_need                   = 0; 
	public  boolean     Allow_updata                        = false;
	
	public String      Button_text_RAM                     = "升级";
	public final String getDevice_Type_Code(){
		String tempv = "0x";
	
		tempv +=String.format("%02x",Device_Type_Code_RAM );
		return tempv;
	};
	public final void setDevice_Type_Code(String value){
		value= value.substring(2, 4);
		// Needs at least four characters; the two after the prefix are read as hex, so "0x12"
		// stores 0x12.
		Device_Type_Code_RAM = Integer.parseInt(value, 16);
		
	};
	public final String getDevice_Type_name(){
		return Device_Type_name_RAM;
	};
	public final void setDevice_Type_name(String value){
		Device_Type_name_RAM = value;
	};
	public final String getShort_Address(){
		// Always four uppercase digits after the prefix, e.g. 0xAB becomes "0x00AB".
		return "0x" + (String.format("%04x", Short_Address_RAM )).toUpperCase();
	};
	public final void setShort_Address(String value){		
		// Expects hex, with or without the "0x" prefix; any 16-bit value is accepted.
		if (value.startsWith("0x")) value = value.substring(2);
		Short_Address_RAM = Integer.parseInt(value, 16);
	};
	public final String getSoft_version_of_RuntimeCurrently(){
		
		String tempv = "V ";//"V x.x.x.x"
		
		tempv += String.format("%04x", Soft_version_of_RuntimeCurrently_RAM ).substring(0, 1)+ ".";
		tempv += String.format("%04x", Soft_version_of_RuntimeCurrently_RAM ).substring(1, 2)+ ".";
		tempv += String.format("%04x", Soft_version_of_RuntimeCurrently_RAM ).substring(2, 3)+ ".";
		tempv += String.format("%04x", Soft_version_of_RuntimeCurrently_RAM ).substring(3, 4);
		return tempv; 
	};
	public final void setSoft_version_of_RuntimeCurrently(String value){
		Soft_version_of_RuntimeCurrently_RAM = Integer.parseInt(value); 
	};
	
	public final String getSoft_version_of_DownLoard(){
		String tempv = "V ";//"V x.x.x.x"
		
		tempv += String.format("%04x", Soft_version_of_DownLoard_RAM ).substring(0, 1)+ ".";
		tempv += String.format("%04x", Soft_version_of_DownLoard_RAM ).substring(1, 2)+ ".";
		tempv += String.format("%04x", Soft_version_of_DownLoard_RAM ).substring(2, 3)+ ".";
		tempv += String.format("%04x", Soft_version_of_DownLoard_RAM ).substring(3, 4);
		return tempv; 
	};
	public final void    setSoft_version_of_DownLoard(String value){
		Soft_version_of_DownLoard_RAM = Integer.parseInt(value); 
			
	};
	public final String getPercent_Of_DownLoarding(){
		// A value within 0.001 of 1.0 or of 0 shows fixed status text; anything else is scaled,
		// e.g. 0.25 gives "25.0%".
		return Math.abs(Percent_Of_DownLoarding_RAM- 1.0 )         <0.001?"100%,flash更新中.."
				  :Math.abs(Percent_Of_DownLoarding_RAM)           <0.001?"升级未开始"
				   :100*Percent_Of_DownLoarding_RAM + "%";  
	};
	public final void setPercent_Of_DownLoarding(String value){
		
		// Fractions parse here; "1" means complete and "0" means not started.
		Percent_Of_DownLoarding_RAM = Double.parseDouble(value);
	};
	public final String getButton_text(){
		return Button_text_RAM;  
	};
	public final void setButton_text(String value){
		Button_text_RAM  = value;
	};
}
