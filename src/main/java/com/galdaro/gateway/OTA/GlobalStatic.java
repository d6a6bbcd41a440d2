package com.galdaro.gateway.OTA;

/**
 * 此申明区遵循zstack OTA协议栈源代码
 * 
 * */

public class GlobalStatic {
	
    /**
     * MT_RPC
     */
	//-----
	//Structure of the MT Transport Layer
	// General Frame Format:
	//      --------------------------------------
	//      |   SOF  |  LEN  |  CMD  |  DATA  |  FCS  |
	//      |--------+-------+-------+--------+-------|
	//      |1 byte  |1 byte |2 byte |Len byte|1 byte |
	//      --------------------------------------
    /* Start Of Frame value */
    public static int  MT_UART_SOF                       = 0xFE;
    
    /* Defines */
    public static int  MT_RPC_DATA_MAX                   = 250; //max length can be shifted once, set 250 to be safe.
    /**
     * Fields not marked final can be reassigned by any class, changing the value for the whole
     * process. The header counts LEN, CMD0 and CMD1 only; SOF and FCS add two more, so a frame
     * with 10 data bytes is 15 bytes on the wire.
     */
    public static int  MT_RPC_FRAME_HDR_SZ               = 3;
    /**
     * The low five bits of CMD0 hold the subsystem ID and the top three the command type, e.g.
     * CMD0 0x4A splits into type 0x40 (AREQ) and subsystem 10 (OTA).
     */
    public static int  MT_RPC_SUBSYSTEM_MASK             = 0x1F;
    /**
     * This is a separate field from MT_RPC_CMD.MT_RPC_SYS_MAX, which holds 23; changing one does
     * not change the other.
     */
    public static int  MT_RPC_SYS_MAX                    = 22;  //max command system
    
    // MT RPC CMD Type --------------------------------
    public static   class mtRpcCmdType_t    // 3 bits
    {
    	/**
    	 * Type values sit in the top three bits of CMD0 and are ORed with a subsystem ID, e.g. an
    	 * SREQ to OTA is 0x20 | 0x0A = 0x2A, and the matching SRSP is 0x6A.
    	 */
    	public static   final     int     MT_RPC_CMD_POLL       = 0x00;
        public static   final     int     MT_RPC_CMD_SREQ       = 0x20;
        public static   final     int     MT_RPC_CMD_AREQ       = 0x40;
        public static   final     int     MT_RPC_CMD_SRSP       = 0x60;
        public static   final     int     MT_RPC_CMD_RES4       = 0x80;
        public static   final     int     MT_RPC_CMD_RES5       = 0xa0;
        public static   final     int     MT_RPC_CMD_RES6       = 0xc0;
        public static   final     int     MT_RPC_CMD_RES7       = 0xe0;
    }
    
    // MT RPC CMD Field Index -------------------------
    public static int MT_RPC_POS_LEN      = 0;
    /**
     * Indices count from the LEN byte, so they apply to a buffer with SOF already removed; data
     * starts at 3, equal to MT_RPC_FRAME_HDR_SZ.
     */
    public static int MT_RPC_POS_CMD0     = 1;
    public static int MT_RPC_POS_CMD1     = 2;
    public static int MT_RPC_POS_DAT0     = 3;
    
    
    // MT RPC Error Codes -----------------------------
    public static int MT_RPC_SUCCESS             = 0;
    public static int MT_RPC_ERR_SUBSYSTEM       = 1;
    public static int MT_RPC_ERR_COMMAND_ID      = 2;
    public static int MT_RPC_ERR_PARAMETER       = 3;
    public static int MT_RPC_ERR_LENGTH          = 4;
    public static int MT_RPC_ERR_VER_UNSUPP      = 5;
    public static int MT_RPC_ERR_STACK_ID        = 6;
    public static int MT_RPC_ERR_BUSY            = 7;
    
    //   MT RPC Parser User Defined Interface
    public static final int   SOP_STATE                       =0;                   //looking for SOF
    /**
     * These numbers are state identifiers only; bytes arrive in the frame order shown above (SOF,
     * LEN, CMD0, CMD1, DATA, FCS), not in numeric state order.
     */
    public static final int   CMD_STATE1                      =1;                   //Cmd0 byte
    public static final int   CMD_STATE2                      =2;                   //Cmd1 byte
    public static final int   LEN_STATE                       =3;                   //length byte
    public static final int   DATA_STATE                      =4;                   //Data byte(s)
    public static final int   FCS_STATE                       =5;                   //Verify FCS Checksum
    
 // RPC  Subsystem IDs
    // mttypes & subsystem-------------------------------------         
    public static  class MT_RPC_CMD{
        /**
         * Only this ID is a compile-time constant, so it alone can serve as a switch case label;
         * the byte fields below cannot.
         */
        public static final int MT_RPC_SYS_OTA              = 10; //AREQ/SREQ     RPC sub-system
        public static byte   MT_RPC_SYS_RES0      	  	= 0;  //Reserved
        public static byte   MT_RPC_SYS_SYS       	  	= 1;  //AREQ/SREQ     RPC sub-system
        public static byte   MT_RPC_SYS_MAC       	  	= 2;  //AREQ/SREQ     RPC sub-system
        public static byte   MT_RPC_SYS_NWK       	  	= 3;  //AREQ/SREQ     RPC sub-system
        public static byte   MT_RPC_SYS_AF        	  	= 4;  //AREQ/SREQ     RPC sub-system
        public static byte   MT_RPC_SYS_ZDO       	  	= 5;  //AREQ/SREQ     RPC sub-system
        public static byte   MT_RPC_SYS_SAPI      	  	= 6;  //AREQ/SREQ     RPC sub-system
        public static byte   MT_RPC_SYS_UTIL      	  	= 7;  //AREQ/SREQ     RPC sub-system
        public static byte   MT_RPC_SYS_DBG       	  	= 8;  //AREQ/SREQ     RPC sub-system
        public static byte   MT_RPC_SYS_APP       	  	= 9;  //AREQ/SREQ     RPC sub-system
        public static byte   MT_RPC_SYS_ZNP       	  	= 11; //AREQ/SREQ     RPC sub-system
        public static byte   MT_RPC_SYS_SPARE_12  	  	= 12; //AREQ/SREQ     RPC sub-system. Spare
        public static byte   MT_RPC_SYS_UBL      	  	= 13; //AREQ/SREQ     RPC sub-system
        public static byte   MT_RPC_SYS_RES14     	  	= 14; //Reserved
        public static byte   MT_RPC_SYS_RES15     	  	= 15; //Reserved
        public static byte   MT_RPC_SYS_RES16     	  	= 16; //Reserved
        /**
         * The reserved names here are one off from their values (RES18 is 19) and 17 has no entry;
         * refer to these IDs by value.
         */
        public static byte   MT_RPC_SYS_PROTOBUF  	  	= 18; //AREQ/SREQ     RPC sub-system. Protobuf sub-system
        public static byte   MT_RPC_SYS_RES18     	  	= 19; //Reserved
        public static byte   MT_RPC_SYS_RES19     	  	= 20; //Reserved
        public static byte   MT_RPC_SYS_RES20     	  	= 21; //Reserved
        public static byte   MT_RPC_SYS_GP        	  	= 22; //AREQ/SREQ     RPC sub-system
        /**
         * One past the highest ID (GP, 22), so it works as an exclusive upper bound.
         */
        public static byte   MT_RPC_SYS_MAX       	  	= 23; //MAX       RPC Command
    }
    
    // MT RPC CMD Parameter
    public static final int  MT_ZDO_FUNC_num                = 5;
    public static final int   MT_APP_FUNC_num                =9;
    public static final int  MT_SYS_FUNC_num                = 1;
    
/**
 * 以下用于MT_OTA 协议
 * 
 */
    
  //MT command value
    public static byte MT_APP_MSG                        = 0x00; //MT APP system
    
  //MT command ID of App layer
    public static final int MT_OTA_NEXT_IMG_REQ                 =1;
    /**
     * Responses and indications are the request ID with bit 7 set: 0x01 becomes 0x81, and 0x00
     * becomes 0x80.
     */
    public static final int MT_OTA_NEXT_IMG_RSP                 =0x81;
    public static final int MT_OTA_STATUS_IND                   =0x82;
    
    public static int MT_OTA_DL_COMPLETE                  =0;
  //OTA Server - -- -- -- --
    public static final int MT_OTA_FILE_READ_REQ                =0x00;
    public static final int MT_OTA_FILE_READ_RSP                =0x80;
    
    public static  int OTA_APP_READ_ATTRIBUTE_REQ        =0x00;
    /**
     * 128 is 0x80, the same value as MT_OTA_FILE_READ_RSP, and 0x81 below matches
     * MT_OTA_NEXT_IMG_RSP; only the subsystem or context tells them apart.
     */
    public static  final int OTA_APP_READ_ATTRIBUTE_IND        =128; //OTA_APP_READ_ATTRIBUTE_IND

    public static  byte OTA_APP_IMAGE_NOTIFY_REQ           =1;//OTA_APP_IMAGE_NOTIFY_REQ
    public static  int OTA_APP_IMAGE_NOTIFY_RSP          =0x81; //OTA_APP_IMAGE_NOTIFY_RSP
    
    public static  int OTA_APP_DISCOVERY_REQ             =0x0002;
    /**
     * Discovery 0x02 answers with 0x82 and join 0x03 with 0x83, following the bit 7 rule.
     */
    public static  int OTA_APP_DEVICE_IND                =0x0082;               //OTA_APP_DEVICE_IND
    
    public static  int OTA_APP_JOIN_REQ                  =0x0003;
    public static  int OTA_APP_JOIN_IND                  =0x0083;              //OTA_APP_JOIN_IND
    
    public static  int OTA_APP_LEAVE_REQ                 =0x0004;
    
    /**
     * 133 is 0x85 and 138 below is 0x8A; both are final, so they can be switch case labels.
     */
    public static  final int OTA_APP_ENDPOINT_IND              =133; //=0x85
  //The EndPoint that ZCL OTA uses is 14 == 0x0E
    public static  int ZCL_OTA_ENDPOINT                  =0x0E;

    public static  final int OTA_APP_DONGLE_IND                =138; //0x8A
  //Dongle_part RPC ------------------------
    
    public static  int SPI_0DATA_MSG_LEN                 =5; 
    
  //ZCL HEADER Command
    public static  int COMMAND_IMAGE_NOTIFY              =0;
    /**
     * Command IDs 0 to 9 of the ZCL OTA Upgrade cluster, carried in the ZCL header.
     */
    public static  int COMMAND_QUERY_NEXT_IMAGE_REQ      =1;
    public static  int COMMAND_QUERY_NEXT_IMAGE_RSP      =2;
    public static  int COMMAND_IMAGE_BLOCK_REQ           =3;
    public static  int COMMAND_IMAGE_PAGE_REQ            =4;
    public static  int COMMAND_IMAGE_BLOCK_RSP           =5;
    
    public static  int COMMAND_UPGRADE_END_REQ           =6;
    public static  int COMMAND_UPGRADE_END_RSP           =7;   
    
    public static  int COMMAND_QUERY_SPECIFIC_FILE_REQ   =8;
    public static  int COMMAND_QUERY_SPECIFIC_FILE_RSP   =9;
	
    /**
     * 25 is the OTA Upgrade cluster ID 0x0019.
     */
    public static  int ZCL_CLUSTER_ID_OTA                =25;      //0x0019
    public static  int ATTRID_UPGRADE_SERVER_ID          =0;        //0x0000 MANDATORY_ATTR
    public static  int ATTRID_FILE_OFFSET                =1;        //0x0001 MANDATORY_ATTR
    /**
     * Only the attribute IDs marked final can be used as switch case labels.
     */
    public static  final int ATTRID_CURRENT_FILE_VERSION       =2;        //0x0002 MANDATORY_ATTR
    public static  final int ATTRID_CURRENT_ZIGBEE_STACK_VERSION=3;       //0x0003  MANDATORY_ATTR
   
    public static  final int ATTRID_DOWNLOADED_FILE_VERSION    =4;       //0x0004 OPTIONAL_ATTR
    public static  final int ATTRID_DOWNLOADED_ZIGBEE_STACK_VERSION=5;    //0x0005 OPTIONAL_ATTR
    public static  final int ATTRID_IMAGE_UPGRADE_STATUS       =6;        //0x0006 OPTIONAL_ATTR
    public static  int ATTRID_MANUFACTURER_ID            =7;         //0x0007 MANDATORY_ATTR
    public static  final int ATTRID_IMAGE_TYPE_ID              =8;        //0x0008 MANDATORY_ATTR
    public static  int ATTRID_MINIMUM_BLOCK_REQ_DELAY    =9;   //0x0009 OPTIONAL_ATTR
    public static  int ATTRID_IMAGE_STAMP                =10;  //0x000A OPTIONAL_ATTR
    
 // Endpoint where all ZCL Devices are expected to send this OTA_APP_ENDPOINT_IND data
    public static  byte OTA_SYSAPP_ENDPOINT              =0x14;
  //OTA status values
    public static  int OTA_STATUS_NORMAL               = 0;
    public static  int OTA_STATUS_IN_PROGRESS          = 1;
    public static  int OTA_STATUS_COMPLETE             = 2;
    public static  int OTA_STATUS_UPGRADE_WAIT         = 3;
    public static  int OTA_STATUS_COUNTDOWN            = 4;
    public static  int OTA_STATUS_WAIT_FOR_MORE        = 5;
    
  //Data Types
    public static  int ZCL_DATATYPE_NO_DATA            = 0x00;
    /**
     * One-byte type IDs from the ZCL data type table; the DATAn, BITMAPn, UINTn and INTn families
     * each hold n/8 bytes, e.g. UINT24 is three bytes.
     */
    public static  int ZCL_DATATYPE_DATA8              = 0x08; //8-bit 
    public static  int ZCL_DATATYPE_DATA16             = 0x09; //16-bit data 
    public static  int ZCL_DATATYPE_DATA24             = 0x0A; // 24-bit data 
    public static  int ZCL_DATATYPE_DATA32             = 0x0B; // 32-bit data
    public static  int ZCL_DATATYPE_DATA40             = 0x0C; //40-bit data
    public static  int ZCL_DATATYPE_DATA48             = 0x0D; //48-bit data
    public static  int ZCL_DATATYPE_DATA56             = 0x0E; //56-bit data
    public static  int ZCL_DATATYPE_DATA64             = 0x0F; //64-bit data
    
    public static  int ZCL_DATATYPE_BOOLEAN            = 0x10; //Boolean
    public static  int ZCL_DATATYPE_BITMAP8            = 0x18; //8 bit bitmap
    public static  int ZCL_DATATYPE_BITMAP16           = 0x19; //16bit bitmap
    public static  int ZCL_DATATYPE_BITMAP24           = 0x1A; // 24bit bitmap 
    public static  int ZCL_DATATYPE_BITMAP32           = 0x1B; // 32bit bitmap
    public static  int ZCL_DATATYPE_BITMAP40           = 0x1C; //40bit bitmap
    public static  int ZCL_DATATYPE_BITMAP48           = 0x1D; //48bit bitmap
    public static  int ZCL_DATATYPE_BITMAP56           = 0x1E; //56bit bitmap
    public static  int ZCL_DATATYPE_BITMAP64           = 0x1F; //64bit bitmap
    
    public static  int ZCL_DATATYPE_UINT8              = 0x20; //unsigned 8-bit int
    public static  int ZCL_DATATYPE_UINT16             = 0x21; //unsigned 16bit int
    public static  int ZCL_DATATYPE_UINT24             = 0x22; //unsigned 24bit int 
    public static  int ZCL_DATATYPE_UINT32             = 0x23; //unsigned 32bit int
    public static  int ZCL_DATATYPE_UINT40             = 0x24; //unsigned 40bit int
    public static  int ZCL_DATATYPE_UINT48             = 0x25; //unsigned 48bit int
    public static  int ZCL_DATATYPE_UINT56             = 0x26; //unsigned 56bit int
    public static  int ZCL_DATATYPE_UINT64             = 0x27; //unsigned 64bit int
    
    public static  int ZCL_DATATYPE_INT8               = 0x28; //signed 8bit int 
    public static  int ZCL_DATATYPE_INT16              = 0x29; //signed 16bit int
    public static  int ZCL_DATATYPE_INT24              = 0x2A; //signed 24bit int 
    public static  int ZCL_DATATYPE_INT32              = 0x2B; //signed 32bit int
    public static  int ZCL_DATATYPE_INT40              = 0x2C; //signed 40bit int
    public static  int ZCL_DATATYPE_INT48              = 0x2D; //signed 48bit int
    public static  int ZCL_DATATYPE_INT56              = 0x2E; //signed 56bit int
    public static  int ZCL_DATATYPE_INT64              = 0x2F; //signed 64bit int
    
    public static  int ZCL_DATATYPE_ENUM8              = 0x30; //8bit enum
    public static  int ZCL_DATATYPE_ENUM16             = 0x31; //16bit enum
    
    public static  int ZCL_DATATYPE_SEMI_PREC          = 0x38; // Semi-precision
    public static  int ZCL_DATATYPE_SINGLE_PREC        = 0x39; //Single precision
    public static  int ZCL_DATATYPE_DOUBLE_PREC        = 0x3A; //Double precision
    
    public static  int ZCL_DATATYPE_OCTET_STR          = 0x41; //Octet string 
    public static  int ZCL_DATATYPE_CHAR_STR           = 0x42; //Character string 
    public static  int ZCL_DATATYPE_LONG_OCTET_STR     = 0x43; //Long Octet string
    public static  int ZCL_DATATYPE_LONG_CHAR_STR      = 0x44; //Long Character string
    
    public static  int ZCL_DATATYPE_ARRAY              = 0x48; //Array 
    public static  int ZCL_DATATYPE_STRUCT             = 0x4C; //Structure
    public static  int ZCL_DATATYPE_SET                = 0x50; //Set 
    public static  int ZCL_DATATYPE_BAG                = 0x51; //Bag
    
    public static  int ZCL_DATATYPE_TOD                = 0xE0; //Time of day
    public static  int ZCL_DATATYPE_DATE               = 0xE1; // date
    public static  int ZCL_DATATYPE_UTC                = 0xE2; //UTCTime 
    
    public static  int ZCL_DATATYPE_CLUSTER_ID         = 0xE8; //Cluster ID 
    public static  int ZCL_DATATYPE_ATTR_ID            = 0xE9; //Attribute ID
    public static  int ZCL_DATATYPE_BAC_OID            = 0xEA; // BACnet OID 
    
    public static  int ZCL_DATATYPE_IEEE_ADDR          = 0xF0; // IEEE address
    public static  int ZCL_DATATYPE_128_BIT_SEC_KEY    = 0xF1; //128bit security key 
    public static  int ZCL_DATATYPE_UNKNOWN            = 0xFF; // Unknown
    
    /**
     * 22616 is 0x5858, the same value ImageFile uses as its default manufacturer.
     */
    public static  final int Manufacturer_ID                 = 22616;
   /**
    * 16 bytes is 128 bits, the size named by ZCL_DATATYPE_128_BIT_SEC_KEY.
    */
   public static  int SEC_KEY_LEN                   = 16;
    public static  int MT_OTA_FILE_READ_REQ_LEN        = 26;
    public static  int MT_OTA_FILE_READ_RSP_LEN        = 26;
    
  //ZCL_OTA Status values
   public static  int SUCCESS                       = 0;
   /**
    * Status bytes carried in ZCL OTA responses; SUCCESS and ZCL_STATUS_SUCCESS are both 0.
    */
   public static  int ABORT                         = 0x95;
   public static  int NOT_AUTHORIZED                = 0x7E;
   public static  int INVALID_IMAGE                 = 0x96;
   public static  int NO_IMAGE_AVAILABLE            = 0x98;
   
  //ZCL_UTIL Status values
   public static  int ZCL_STATUS_SUCCESS            = 0x00;
   public static  int ZCL_STATUS_FAILURE            = 0x01;
   
/*******************************************************
 *****************************This place is the end of public static defination of MT_OTA ********/
    
    
    /**
     * AF address modes
     */
    public static class afAddrMode_t
    {
      /**
       * Mode values for an AF destination; the 16-bit and group modes use the short address, and
       * the 64-bit mode uses the extended one.
       */
      public static      int     Addr16Bit       =       2;       //16-bit: wNwkAddr, for normal unicast/multi/broadcast
      public static      int     Addr64Bit       =       3;      //64-bit: pExtAddr
      public static      int     AddrBroadcast   =       15;
      public static      int     AddrNotPresent  =       0;
      public static      int     AddrGroup       =       1;      //16-bit: wNwkAddr
    }
  
}
