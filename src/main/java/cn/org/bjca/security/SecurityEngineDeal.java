package cn.org.bjca.security;

import java.io.IOException;

/**
 * Wrapper that passes each call to one shared SecurityEngine. Instance methods go through safeEng.
 * The Base64 and hash helpers call SecurityEngine statics and never touch safeEng.
 */
public class SecurityEngineDeal{
    private SecurityEngine safeEng = null;
    private static SecurityEngineDeal safeEngDeal = null;

    /**
     * 创建SecurityEngine对象并进行初始化
     */
    private SecurityEngineDeal() {
        // The constructor is private and getInstance is its only caller, so init() always runs
        // before any method can reach safeEng.
        this.safeEng = new SecurityEngine();
        this.safeEng.init();
    }

    /**
     * 获取SafeEngine引擎的对象
     * @return safeEngDeal
     */
    public static SecurityEngineDeal getInstance(){
        // The first call builds and initializes the engine. Every later call returns that same
        // object, so all callers share one engine and whatever init() loaded.
        if (SecurityEngineDeal.safeEngDeal == null) {
            safeEngDeal = new SecurityEngineDeal();
            return safeEngDeal;
        }else {
            return safeEngDeal;
        }
    }

    /**
     * 获取服务器证书
     */
    public String getServerCertificate() {
        return this.safeEng.GetServerCertificate();
    }
    
    /**
     * 生成随机数。
     * 
     * @return 返回随机数
     */
    public String genRandom() {
    	return this.safeEng.GetRandom();
    }

    /**
     * 生成指定长度的随机数。
     * 
     * @param len 为要生成的随机数长度
     * @return 返回随机数
     */
    public String genRandom(int len) {
    	return this.safeEng.GetRandom(len);
    }
    
    /**
     * 返回证书指定的信息项。
     * 
     * @param base64EncodeCert: 已经经过 base64 编码的证书
     * @param type: 表示要获取指定信息的标志
     * 
     * @return String  根据不同的传入参数,返回不同的信息项
     */
    public String getCertInfo(String base64EncodeCert, int type) {
        return this.safeEng.Certificate_GetInfo(base64EncodeCert,type);
    }
    
    /**
     * 返回证书指定的Oid信息项。
     * 
     * @param base64EncodeCert	已经经过 base64 编码的证书
     * @param oid 			证书的OID值
     * @return String
     */
    public String getCertInfoByOid(String base64EncodeCert,String oid) {
        return this.safeEng.getCertInfoByOid(base64EncodeCert,oid);
    }

    /**
     * 验证证书是否有效。
     *
     * @param base64EncodeCert 标准的证书格式( base64encodeding)
     * @return boolean
     */
    public boolean validateCert(String base64EncodeCert) {
        return this.safeEng.Certificate_IsValid(base64EncodeCert);
    }
    
    /**
     * 对比证书的有效性。
     * 
     * @param base64EncodeCert	已经经过 base64 编码的证书
     * @param sDate		要对比的日期字符串
     * 
     * @return int 对比结果
     */
    public int Certificate_CheckValidaty(String base64EncodeCert, String sDate) {
        // The int result is returned as the engine produces it, with no mapping here.
        return this.safeEng.Certificate_CheckValidaty(base64EncodeCert,sDate);
    }

    /**
     * 对传入的数据做签名
     *
     * @param inData 要做签名的原文
     * @return String 返回签名值
     */
    public String signDataPkcs1(String inData) {
        return this.safeEng.SignedData_Sign(inData);
    }


    /**
     * 签名验证数据
     *
     * @param base64EncodeCert base64编码的证书
     * @param inData           原文
     * @param signValue        签名值
     * @return 签名验证结果
     */
    public boolean verifySignedDataString(String base64EncodeCert, String inData,
                                          String signValue) {
        return this.safeEng.SignedData_Verify(base64EncodeCert, inData, signValue);
    }


    /**
     * 签名验证数据
     *
     * @param base64EncodeCert base64编码的证书
     * @param inData           输入的签名源文数据
     * @param signValue        签名值
     * @return 签名验证结果, 签名验证通过返回true, 反之返回false
     */
    public boolean verifySignedDataByte(String base64EncodeCert, byte[] inData,
                                        String signValue) {
        // Overload for raw bytes, so the original data does not have to be turned into a String
        // before it is verified.
        return this.safeEng.SignedData_Verify(base64EncodeCert, inData, signValue);
    }


    /**
     * 对文件做签名，返回签名值
     *
     * @param inFile 文件路径
     * @return 文件的签名值
     */
    public String signFile(String inFile) {
        return this.safeEng.fileSign(inFile);
    }
    
   
    /**
     * 验证文件签名
     *
     * @param base64EncodeCert base64编码的证书
     * @param inDataFile       文件路径
     * @param signValue        签名值
     * @return 签名验证结果
     */
    public boolean verifySignedFile(String base64EncodeCert, String inDataFile,
                                    String signValue) {
        return this.safeEng.fileSignVerify(base64EncodeCert, inDataFile, signValue);
    }

    /**
     * 使用传入的对称密钥加密数据
     *
     * @param key    对称密钥
     * @param inData 待加密数据
     * @return 返回加密后的数据
     */
    public String encryptData(String key, String inData) throws Exception {
        // This declares Exception while decryptData declares only IOException, so callers must
        // handle the two differently.
        return this.safeEng.encryptData(key, inData);
    }

    /**
     * 使用传入的对称密钥解密数据
     *
     * @param key    对称密钥
     * @param inData 待解密数据
     * @return 返回解密数据
     * @throws IOException 抛出IO异常
     */
    public String decryptData(String key, String inData) throws IOException {
        return this.safeEng.decryptData(key, inData);
    }

    /**
     * 根据公钥证书对数据进行加密操作
     *
     * @param base64EncodeCert base64编码的证书
     * @param inData           待加密数据
     * @return 返回加密后的数据
     */
    public String pubKeyEncrypt(String base64EncodeCert, String inData) {
        return this.safeEng.pubKeyEncrypt(base64EncodeCert, inData);
    }

    /**
     * 使用私钥解密数据
     * 
     * @param inData 待解密数据
     * @return 返回解密后的原文
     */
    public String priKeyDecrypt(String inData) {
        return this.safeEng.priKeyDecrypt(inData);
    }
    
    /**
     * 对 byte 数组按照 Base64 算法进行编码
     * 
     * @param bData 待编码的 byte 数组
     * @return String
     */
    public String Base64Encode(byte[] bData){
        // This is static on the engine class, but reaching it through getInstance still triggers
        // init() on first use.
        return SecurityEngine.Base64Encode(bData);
    }
    
    /**
     * 对 Base64算法编码的结果进行解码还原成 byte 数组
     * 
     * @param sData Base64算法编码的结果
     * @return byte[]
     */
    public byte[] Base64Decode(String sData){
        return SecurityEngine.Base64Decode(sData);
    }
    
    /**
     * 计算 字符串 的 Hash 值
     * 
     * @param strInData 输入的数据
     * @return String
     */
    public String BJS_HashString(String strInData){
        return SecurityEngine.BJS_Hash(strInData);
    }
    /**
     * 计算文件的 Hash 值
     * 
     * @param filePath 文件路径
     * @return String
     */
    public String BJS_HashFile(String filePath){
        return SecurityEngine.BJS_HashFile(filePath);
    }
    /**
     * 对xml格式数据进行签名
     * 
     * @param inData 待签名原文XML数据
     * @return 输出签名后的xml内容字符串
     */
    public String signDataXML(String inData) throws Exception{
        // Per its contract, the result is the whole XML document with the signature inside it, not
        // a detached signature value.
        return this.safeEng.BJX_SignedDataXML_Sign(inData);
    }
    /**
     * 对xml格式数据签名进行验证签名操作
     * 
     * @param inData 签名后的XML数据。
     * @return 签名验证结果
     */
    public boolean verifySignedDataXML(String inData) throws Exception {
        // The input must be the signed XML itself, with the signature inside it. No separate
        // certificate or signature value is passed.
        return this.safeEng.BJX_SignedDataXML_Verify(inData);
    }
  
    /**
     * 获取签名后的XML数据中指定类型的签名信息
     * 
     * @param XMLSignedData 签名后的XML数据
     * @param type 信息类型
     * @return 签名信息
     */
    public String getXMLSignatureInfo(String XMLSignedData,short type) throws Exception{
    	// type is a short and is passed on unchanged. Its accepted values are defined by the
    	// engine.
    	return this.safeEng.BJX_getXMLSignatureInfo(XMLSignedData, type);
    }
    
}
