/*
 * Static helpers shared by the database code: a product properties table read once from the jar
 * manifest and cached in a static field, big-endian long encoding used for version bytes and keys,
 * timestamped multi-line logging, reflection helpers, a symmetric cipher wrapper, storable-type
 * checks and a reflective field stream. writeFields calls an object's getters in the order of the
 * given vector, and readFields feeds the same stream to setters, so both vectors must list
 * matching fields in the same order with matching types. While the manifest cannot be read, the
 * properties stay null and lookups return null.
 */
package com.telvivan.maatri;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

class SupportUtils {
    static byte    dotByte   = '.';
    /**
     * Separator between the major and minor numbers in versionBytes.
     */
    static String  dotString = ".";

    /** Global properties object */
    private static Properties properties = null;
    /**
     * Produces a 15-character stamp, date and time joined by an underscore, used in log message
     * prefixes.
     */
    static DateTimeFormatter  timestampFormat = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    
    /** Encodes a long primitive into an array of given length. */
    static byte []encodeLong (int length, long value){
        byte []b = new byte [length];
        int x;
        if (b.length > 1){
            // Bytes are written most significant first: length 2 and value 0x1234 give shift 8 and
            // b[0]=0x12, then the loop stops at shift 0 and b[1]=0x34. Bits above what the array
            // holds are dropped.
            int shift = (b.length - 1) * 8;
            for (x=0; x<b.length; x++) {
                    b[x] = (byte)(0xff & (int)(value>>shift));
                    shift -= 8;
                    // The last byte is filled after the loop from the low 8 bits, so x is moved
                    // onto it before breaking.
                    if (shift == 0){
                        x++;
                        break;
                    }
            }
            b[x] = (byte)(0xff & (int)(value));
        }
        else b[0] = (byte)value;
        return b;
    }
    
    /** Decodes a byte array into a long primitive . */
    static long decodeLong (byte []b){
        long value = 0;
        int x;
        if (b.length > 1){
            // Reverse of encodeLong: 0x12, 0x34 gives 0x1234. Each byte is masked with 0xff so it
            // is read as unsigned.
            int shift = (b.length - 1) * 8;
            for (x=0; x<b.length; x++) {
                    value = (value | (long)(b[x] & 0xff) << shift);
                    shift -= 8;
                    if (shift == 0){
                        x++;
                        break;
                    }
            }
            value = (value | (long)(b[x] & 0xff));
        }
        else value = b[0];
        return value;
    }
    
    /** Populates the global properties object for this product. */
    private static Properties loadProperties(){
        // Loaded once; a failed load leaves the field null, so the next call tries again.
        if (properties == null) {
            String longName = "";
            String version  = "";
            String dbName   = "";
            String id  = "";
            try {
                int index = -1;
                // Builds a jar: URL to the manifest of the archive holding the Maatri class; if
                // that location cannot be opened as a jar, the IOException branch marks the
                // manifest missing.
                String classContainer = Maatri.class.getProtectionDomain().getCodeSource().getLocation().toString();
                URL url = new URL("jar:"+classContainer+"!/META-INF/MANIFEST.MF");
                Manifest mf;
                try (InputStream in = url.openStream()) { mf = new Manifest(in); }
                Object [] keys = mf.getEntries().keySet().toArray();
                // Slot 0 holds the main attributes and slot x+1 the section of entry x, which is
                // why the Maatri section is read at index+1 below.
                Attributes []attr = new Attributes[keys.length+1];
                attr[0] = mf.getMainAttributes();    
                for (int x=0; x<keys.length; x++) {
                    attr[x+1] = mf.getAttributes((String)keys[x]);
                    if (((String)keys[x]).equals("Maatri")){
                        index = x;
                    }
                }
                // Without a section named Maatri, no properties are built and
                // Maatri.manifestMissing is set.
                if (index == -1){
                    Maatri.manifestMissing=true;
                    return null; 
                }                
                // The version comes from the main section; the long name and id come from the
                // Maatri section, whose name also becomes the database name.
                version = attr[0].getValue(Attributes.Name.IMPLEMENTATION_VERSION);
                longName = attr[index+1].getValue("Product-LongName");
                id  = attr[index+1].getValue("Product-Id");
                dbName = (String)keys[index]; 
            }
            catch (MalformedURLException mue) {
                    Maatri.manifestMissing=true;
                    return null; 
            }
            catch (IOException ioe) {
                    Maatri.manifestMissing=true;
                    return null; 
            }
          
            // The remaining entries are fixed defaults set here, not read from the manifest.
            properties = new Properties();
            properties.setProperty("product.longname", longName);
            properties.setProperty("product.version",  version);
            properties.setProperty("product.id",       id);
            properties.setProperty("product.db.name",  dbName);
            properties.setProperty("product.db.file.suffix1",  ".db");
            properties.setProperty("product.db.file.suffix2",  ".d~");
            properties.setProperty("product.db.home",  "");
            properties.setProperty("product.db.alg",   "Blowfish");
            properties.setProperty(Maatri.EMPTY_PROPERTY_KEY,   "");
            properties.setProperty("ExceptionLevel",   "1");
            properties.setProperty("AutoReorganize",   Maatri.AUTO_REORGANIZE);
        }
        return properties;
    }

    /** Returns value for a system property. */
    static String getProperty(String key) {
        // Keys are trimmed before lookup, so " product.version " finds the same entry as
        // "product.version".
        if (properties != null)
            return properties.getProperty(key.trim());
        else if (loadProperties() != null){
                return properties.getProperty(key.trim());
        }
        else return null;
    }
    
    /** Returns the global properties object. */
    static Properties getProperties(){
        // Loads on demand; may still return null if the manifest is missing.
        loadProperties();
        return properties;
    }

    /** Returns bytes that represents the version of this product. */
    static byte [] versionBytes () {
        String versionString = getProperty("product.version");
        // Expects major.minor-build; without a hyphen or a period, indexOf gives -1 and substring
        // throws.
        String version = versionString.substring(0, versionString.indexOf("-"));
        int x;
        String minor = "";
        String major = version.substring(0, version.indexOf(dotString));
        minor = version.substring(version.indexOf(dotString)+1);
        // Layout: major, minor, build prefix character or a blank, then the build number as two
        // big-endian bytes.
        byte [] result = new byte[5];
        result[0] = (byte)Integer.parseInt(major); // up to 127 only.
        result[1] = (byte)Integer.parseInt(minor); // up to 127 only.
        // The remaining portion is the build ID: an optional non-digit prefix and a number.
        String build = versionString.substring(versionString.indexOf("-")+1);
        // Example "1.2-b345" gives bytes 1, 2, 'b', then 345 as 0x01, 0x59; "1.2-7" gives 1, 2, '
        // ', 0x00, 0x07.
        byte firstChar = (build.getBytes())[0];
        // A non-digit first character is stored as is, a digit is stored as a blank.
        if (firstChar < 48 || firstChar > 57) {
            result[2] = firstChar;
            // Find the first digit of the build number.
            for (x=0; x<build.length(); x++) {
                firstChar = (build.getBytes())[x];
                if (firstChar >= 48&&firstChar <= 57)
                    break;
            }
            // The build text from its first digit on must parse as a short, else
            // NumberFormatException escapes.
            byte []b = SupportUtils.encodeLong (2, Short.parseShort(build.substring(x)));
            result[3] = b[0];
            result[4] = b[1];            
        }
        else{
            result[2] = ' ';
            byte []b = SupportUtils.encodeLong (2, Short.parseShort(build));
            result[3] = b[0];
            result[4] = b[1];
        }
        return result;
    }
    
    /** Returns a string repeated for the specified times. */
    static String repeat(int count, String text){
        // Builds by repeated concatenation; a count of 0 or less returns an empty string.
        String rp = "";
        for (int x = 0; x < count; x++){
                rp += text;
        }
        return rp;
    }
    
    /** Logs a banner with the product name and version in a given database file. */
    static void logBanner(Database database){
        String m = "-: "+SupportUtils.getProperty("product.longname")+" "+SupportUtils.getProperty("product.version")+" :-";
        // Writes through the database's own logger, in the form "-: longname version :-".
        database.logger.log(m);
    }
    
    /** Logs a timestamped message in a given Logger, indenting its continuation lines. */
    static void logWrapped(Logger logger, String message){
        // The prefix is 26 characters: 8 for "Message[", 15 for the stamp and 3 for "]: ".
        // Continuation lines get that many spaces so they line up under the message text.
        String tmp     = "Message["+timestampFormat.format(LocalDateTime.now())+"]: ";
        String wrapped = "";
        String s = "";
        String padding = repeat(tmp.length()," ");
        tmp            += message.trim();
        // Every character of LINE_SEPARATOR acts as a delimiter, and runs of delimiters are
        // skipped, so blank lines in the message are dropped.
        java.util.StringTokenizer tokenizer =  new java.util.StringTokenizer(tmp, Maatri.LINE_SEPARATOR);
        int count = 0;
        while(tokenizer.hasMoreTokens()){
            s = tokenizer.nextToken();
            // The first line carries the prefix; later ones get the padding instead.
            if (count==0){
                wrapped = s;
            }
            else{
                wrapped += (Maatri.LINE_SEPARATOR+padding+s);
            }
            count++;
        }
        logger.log(wrapped);
    }

    /** Logs a timestamped message in the current thread's SessionConnection's Logger, indenting its continuation lines. */
    static void logToConnection(String message){
        // Get the connection associated with the current thread.
        SessionConnection con = Maatri.findConnection(Thread.currentThread().getName(), Thread.currentThread().hashCode());
        // c stays empty when no connection belongs to this thread.
        String c = "";
        String tmp     = "Message["+timestampFormat.format(LocalDateTime.now())+"]: ";
        if (con!=null){
            // The connection header ends with a line break, so the message text starts on its own
            // line.
            c="Connection:"+con.getId()+" Name:"+con.getName()+Maatri.LINE_SEPARATOR;
            tmp+=c;
        }
        String wrapped = "";
        String s = "";
        // Padding is the prefix length only, leaving out the header, so with a connection every
        // line after the header, the message's first line included, is indented by the
        // 26-character prefix width.
        String padding = repeat(tmp.length()-c.length()," ");
        tmp            += message.trim();
        java.util.StringTokenizer tokenizer =  new java.util.StringTokenizer(tmp, Maatri.LINE_SEPARATOR);
        int count = 0;
        while(tokenizer.hasMoreTokens()){
            s = tokenizer.nextToken();
            if (count==0){
                wrapped = s;
            }
            else{
                wrapped += (Maatri.LINE_SEPARATOR+padding+s);
            }
            count++;
        }
        // With no connection for the thread, nothing is logged.
        if (con!=null){
            con.getLogger().log(wrapped);
        }
    }
    
    /** Executes the newInstance() method on a Class literal. */
    static Object newInstanceOf(Class clas) throws MaatriException {
        Object o = null; 
        try{
            // Class.newInstance runs the no-argument constructor; instantiation and access
            // failures become MaatriException code -2 with an empty message.
            o = clas.newInstance();
        }
        catch (InstantiationException ie) {
            throw new MaatriException(-2, ie, "");
        }
        catch (IllegalAccessException iae) {
            throw new MaatriException(-2, iae, "");
        }
        return o;
    }
    
    /** Executes the forName() method on a Class literal. */
    static Class loadClassByName(String className) throws MaatriException {
        Class c = null; 
        try{
            // A class that cannot be found becomes MaatriException code -2.
            c = Class.forName(className);
        }
        catch (ClassNotFoundException cnfe) {
            throw new MaatriException(-2, cnfe, "");
        }
        return c;
    }
    
    /** Generate a secret random key for encryption/decryption. */
    static byte []generateKey(){
        SecureRandom rand = new SecureRandom();
        // The key is the 8-byte big-endian encoding, via encodeLong, of the absolute value of a
        // SecureRandom long.
        long value = Math.abs(rand.nextLong());
        byte[] key = encodeLong (8, value);
        return key;
    }
    
    /** Encrypts or decrypts the given bytes with the given key; returns the input unchanged without a cipher. */
    static byte [] cipherBytes (boolean enc, Cipher cipher, byte[] input, byte[] keyBytes) throws MaatriException{    
        byte [] bytes = null;
        // A null cipher turns encryption off: the same array is returned in both directions.
        if (cipher == null)
            return input;
        try {
            if (enc){
                // The cipher is initialised again on every call, so one Cipher instance can switch
                // between encrypting and decrypting; the key spec takes its algorithm name from
                // the cipher.
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, cipher.getAlgorithm()));
            }
            else {
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, cipher.getAlgorithm()));
            }
            bytes = cipher.doFinal(input);
        }
        catch (BadPaddingException eBP){
            // Padding, key and block-size failures are all wrapped as code -2.
            throw new MaatriException(-2, eBP, "");
        }    
        catch (InvalidKeyException eIK){
            throw new MaatriException(-2, eIK, "");
        }    
        catch (IllegalBlockSizeException eIBS){
            throw new MaatriException(-2, eIBS, "");
        }
        return bytes;
    }

    /** Checks whether a field type can be stored; option 2 checks key fields. */
    static boolean isSupportedType(int option, Class type) throws MaatriException {
        // First ensure *NOT* void return types.
        if ((type.isArray() && type.getComponentType().equals(Void.TYPE)))
            return false;
        else if (type.equals(Void.TYPE))
            return false;
        // Option 2 accepts byte, char, short, int and long, primitive or boxed, plus String;
        // arrays, boolean, float and double are refused. Any other option accepts every primitive
        // except void, arrays of primitives, the eight wrapper classes and String, while arrays of
        // objects such as String[] are refused.
        if (option==2){
            // Now ensure key fields does not accept array.
            if (type.isArray()){
                return false;
            }
            if (type.isPrimitive()){
                if (type.equals(Byte.TYPE)||
                    type.equals(Character.TYPE)||
                    type.equals(Short.TYPE)||
                    type.equals(Integer.TYPE)||
                    type.equals(Long.TYPE)) {
                        return true;
                    }    
            }
            else {
                // Non-primitive types are recognized by their class; these classes are final.
                if (type.equals(Byte.class))        return true;
                if (type.equals(Character.class))   return true;
                if (type.equals(Short.class))       return true;
                if (type.equals(Integer.class))     return true;
                if (type.equals(Long.class))        return true;
                if (type.equals(String.class))      return true;
            }
        }
        else{
            // Now ensure non-key fields accepts primitive array.
            if (type.isArray() && type.getComponentType().isPrimitive()){
                return true;
            }    
            if (type.isPrimitive()) {
                return true;
            }
            else {
                if (type.equals(Boolean.class))     return true;
                if (type.equals(Byte.class))        return true;
                if (type.equals(Character.class))   return true;
                if (type.equals(Short.class))       return true;
                if (type.equals(Integer.class))     return true;
                if (type.equals(Long.class))        return true;
                if (type.equals(Float.class))       return true;
                if (type.equals(Double.class))      return true;
                if (type.equals(String.class))      return true;
            }
        }
        // Reached for primitives refused under option 2, for object arrays and for any other
        // class.
        return false;
    }
    
    static void validatePersistable(Class type) throws MaatriException {
        // getInterfaces lists only the interfaces this class itself declares, and a match is any
        // name ending in MaatriPersistable, whatever its package.
        Class []interfaces  = type.getInterfaces();
        int x=0;
        boolean found = false;
        String name = "";
        for (x=0; x<interfaces.length; x++) {
            name = interfaces[x].getName();
            if (name.endsWith("MaatriPersistable")) {
                found=true;
                break;
            }
        }
        if (!found)
            throw new MaatriException(-2, null, "validate: Class '"+
                type+"' does not implement MaatriPersistable."
            );
    }
    
    /** Returns the concatenated values of the object's accessors as bytes, or null on a failure or a null value. */
    static byte[] serializeValues (Object obj){
        ClassReflector reflector = null;
        Vector fields  = null;
        try{
            // getMethods(2) supplies the methods invoked below with no arguments; a
            // MaatriException from the reflector yields null.
            reflector = new ClassReflector(obj.getClass());
            fields = reflector.getMethods(2);
        }
        catch(MaatriException mE){return null;}
        Method m = null;
        Object r = null;
        String result= "";
        for (int x=0; x<fields.size(); x++) {
            m = (Method)fields.get(x);
            r = null;
            try{
                r = m.invoke(obj, (Object [])null);
            }
            catch(IllegalAccessException e) {return null;}
            catch(InvocationTargetException e) {return null;}
            // A single null value makes the whole result null.
            if (r == null)
                return null;
            else if (r.getClass().isPrimitive()) {
                result+=String.valueOf(r);
            }
            else if (r instanceof String||
            r instanceof Long||
            r instanceof Integer||
            r instanceof Short||
            r instanceof Character||
            r instanceof Byte
            ) {
                // Only String, Long, Integer, Short, Character and Byte values are appended, each
                // by toString; values of other types add nothing. Values 12 and "ab" give the
                // bytes of "12ab".
                result+=r.toString();
            }
        }
        // getBytes uses the platform default charset.
        return result.getBytes();
    }

    /** Compute checksum for a buffer of bytes. */
    static int computeChecksum(Object obj){
        int checksum = 0;
        // The argument must be a byte array; the cast throws ClassCastException otherwise.
        byte [] a = (byte [])obj;
        int p=0, z=0, y=0;
        for (int x=0; x<a.length; x++) {
            y = a[x];
            // ASCII digits '0' (48) to '9' (57) count by their decimal place.
            if (y>=48&&y<=57) {
                // A digit weighs its value times 10 to the power of its position from the end
                // minus one, so "12" sums 1*10 + 2*1 = 12.
                p = (int)Math.pow(10, (a.length-(x+1))); 
                z = ((y-48)*p); 
            }
            else{
                // Other bytes weigh their value times their position from the end, counting from
                // 1; negative bytes first become |y|+127, so -1 counts as 128. "a1" gives 97*2 + 1
                // = 195.
                y = y < 0 ? Math.abs(y)+127 : y;
                z = y *(a.length-x);
            }
            checksum += z;
        }
        return checksum;
    }
    
    static ObjectOutput writeFields(ObjectOutput out, Object obj, Vector fields) 
        throws MaatriException{
        Method m = null;
        Object r = null;
        // Each entry must be a no-argument method; its return values are written in vector order.
        for (int x=0; x<fields.size(); x++) {
            m = (Method)fields.get(x);
            r = null;
            try{
                r = m.invoke(obj, (Object [])null);
            }
            catch(IllegalAccessException e) {
                // Access or getter failures abort the write as code -2; values written before the
                // failure remain in the stream.
                throw new MaatriException(-2, e, "");
            }
            catch(InvocationTargetException e) {
                throw new MaatriException(-2, e, "");
            }

            // Now convert to a byte sequence.
            try{
                // Values of primitive accessors other than float and double use the DataOutput
                // forms. Everything else, including null, Strings, wrappers and arrays, goes
                // through writeObject, as readFields reads it, and must be Serializable when not null.
                if (!m.getReturnType().isPrimitive()) out.writeObject(r);
                else if (r instanceof Boolean)  out.writeBoolean (((Boolean)r).booleanValue());
                else if (r instanceof Byte)     out.writeByte    (((Byte)r).byteValue());
                else if (r instanceof Character)out.writeChar    (((Character)r).charValue());
                else if (r instanceof Short)    out.writeShort   (((Short)r).shortValue());
                else if (r instanceof Integer)  out.writeInt     (((Integer)r).intValue()); 
                else if (r instanceof Long)     out.writeLong    (((Long)r).longValue());
                else {
                    // Results of primitive float and double accessors land here and are written as
                    // boxed objects.
                    out.writeObject(r);
                }
            }    
            catch (IOException ioe) {
                throw new MaatriException(-2, ioe, "");
            }
        }
        // The stream is neither flushed nor closed here.
        return out;
    }
    
    static Object readFields(ObjectInput in, Object obj, Vector fields) 
            throws MaatriException {
            Method m = null;
            Class []p = null;
            Object r = null;
            // One argument array is reused for every setter call.
            Object []arg = new Object[1];
            for (int x=0; x<fields.size(); x++) {
                m = (Method)fields.get(x);
                r = null;
                // Each entry must take at least one parameter; the first parameter's type decides
                // how the next value is read.
                p  = m.getParameterTypes();
                // r only marks which read to use; primitive float and double get no marker and
                // fall through to readObject, matching writeFields.
                if (p[0].isPrimitive()){
                    if (p[0].equals(Boolean.TYPE))
                        r = new Boolean(false);
                    else if (p[0].equals(Byte.TYPE))
                        r = new Byte((byte)0);
                    else if (p[0].equals(Character.TYPE))
                        r = new Character('0');
                    else if (p[0].equals(Short.TYPE))
                        r = new Short((short)0);
                    else if (p[0].equals(Integer.TYPE))
                        r = new Integer(0);
                    else if (p[0].equals(Long.TYPE))
                        r = new Long((long)0);
                }
                else {
                    // Other parameter types, arrays, Strings and wrappers too, are read with
                    // readObject, matching writeFields.
                    r = new Object();
                }
                try{                
                    // Reads must follow the order and types writeFields used, or later values are
                    // read from the wrong bytes.
                    if (r instanceof Boolean)       arg[0] = new Boolean (in.readBoolean());
                    else if (r instanceof Byte)     arg[0] = new Byte    (in.readByte());
                    else if (r instanceof Character)arg[0] = new Character (in.readChar());
                    else if (r instanceof Short)    arg[0] = new Short   (in.readShort());
                    else if (r instanceof Integer)  arg[0] = new Integer (in.readInt());
                    else if (r instanceof Long)     arg[0] = new Long(in.readLong());
                    else {
                        // A stream that ends early surfaces as an IOException and becomes code -2.
                        arg[0] = in.readObject();
                    }
                }    
                catch (IOException ioe) {
                    throw new MaatriException(-2, ioe, "");
                }    
                catch (ClassNotFoundException cnfe) {
                    throw new MaatriException(-2, cnfe, "");
                }    
                try{
                    // Setter failures are wrapped with code -1 and a null message, unlike the -2
                    // used for stream errors.
                    m.invoke(obj, arg);
                }
                catch(IllegalAccessException e) {
                    throw new MaatriException(-1, e, null);
                }
                catch(InvocationTargetException e) {
                    throw new MaatriException(-1, e, null);
                }
        
            }
        // Returns the same object it was given, now populated.
        return obj;
    }
    

    /** Are these based on the same underlying file?. */
    static boolean isSameDbFile(String name1, String name2){
        String partial = "";
        String file1    = "";
        String file2    = "";
        // A null or blank name means the user's home directory.
        if (name1==null||name1.trim().length()==0) {
            partial = Maatri.USERHOME+Maatri.SEPARATOR+Maatri.DB_NAME;
        }
        else{
            partial = name1+Maatri.SEPARATOR+Maatri.DB_NAME;
        }
        // Each name expands to base, DB_NAME, then DB_NAME plus DB_SUFFIX, joined with
        // Maatri.SEPARATOR.
        file1=partial+Maatri.SEPARATOR+Maatri.DB_NAME+Maatri.DB_SUFFIX;
        if (name2==null||name2.trim().length()==0) {
            partial = Maatri.USERHOME+Maatri.SEPARATOR+Maatri.DB_NAME;
        }
        else{
            partial = name2+Maatri.SEPARATOR+Maatri.DB_NAME;
        }
        file2=partial+Maatri.SEPARATOR+Maatri.DB_NAME+Maatri.DB_SUFFIX;
        // Paths are compared as text, not resolved on disk, so null and blank names match each
        // other and a name exactly equal to USERHOME.
        return file1.equals(file2);
    }

}
