/*
 * Builds the text of an RPC language (.x) definition from Java remote interfaces and an RPCX
 * remote reference. The constructor reads the port, program number and version from the reference,
 * then walks every public method of each interface, mapping parameter and return types to XDR
 * declarations through getRPCType, getRPCParam, getRPCReply and their helpers. Each new
 * declaration is appended to structsToWrite, with repeats suppressed through name2struct, and
 * toString joins that list in insertion order, ending with the program block. Types still being
 * resolved are tracked in structsBeingProcessed so recursive class graphs stop.
 */
package edu.emory.mathcs.rmix.spi.rpcx.rpc;

import edu.emory.mathcs.rmix.InvocationTarget;
import edu.emory.mathcs.rmix.RemoteRef;
import edu.emory.mathcs.rmix.UnifiedRemoteRef;
import edu.emory.mathcs.rmix.spi.rpcx.util.ClassInfo;
import edu.emory.mathcs.rmix.spi.rpcx.util.ClassNotSerializableException;

import java.io.StringWriter;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/** Class in charge of conversion of the RPCX protocol to .x file form
 * .x file can be used to generate client calls for almost any platform in almost any programming language.
 */
public class RPCGenFormatter {

    /**
     * Rendered as "const PROGRAM_PORT = n;" and queued right after the String typedef.
     */
    private final String const_port;
    /**
     * Output queue of plain strings and RPCType objects; toString renders each in insertion order,
     * so a declaration must be added after the declarations it refers to.
     */
    private final ArrayList structsToWrite = new ArrayList();
    /**
     * Holds both union names (added by getRPCParam) and Class objects (added by getObjectStruct)
     * for types whose resolution is still on the call stack.
     */
    private final ArrayList structsBeingProcessed = new ArrayList();
    /**
     * Per-instance counter appended to method names, so overloaded Java methods still get distinct
     * RPC procedure names, e.g. foo_1 and foo_2.
     */
    private int methodNumber = 1;
    private static final String[] EMPTY_STRING_ARRAY = new String[0];
    static final String return_value =
            "enum return_type {\n" +
            "   RET_NORMAL = -1,\n" +
            "   RET_ABRUPT = -2\n" +
            "};";
    static final String object_value =
            "enum object_type {\n" +
            "   VAL_OBJECT = -1,\n" +
            "   VAL_NULL   = -2\n" +
            "};";
    static final RPCTypeDef String_typeDef = new RPCTypeDef();
    /**
     * Static map shared by all instances: primitives and wrappers map to XDR type names, and
     * getObjectStruct also caches generated struct names here, which is why that method locks on
     * it.
     */
    private final static HashMap class2name = new HashMap();
    /**
     * Registry keyed by type name, one per instance, so each formatter queues every type it uses.
     */
    private final HashMap name2struct = new HashMap();

    static {
        class2name.put(Byte.TYPE, "int");
        class2name.put(Boolean.TYPE, "bool");
        class2name.put(Character.TYPE, "int");
        class2name.put(Short.TYPE, "int");
        class2name.put(Integer.TYPE, "int");
        class2name.put(Long.TYPE, "hyper");
        class2name.put(Double.TYPE, "double");
        class2name.put(Float.TYPE, "float");
        class2name.put(Void.TYPE, "void");
        // Wrapper entries are reached through getJavaLangType; the result is an RPCLangType, so
        // getRPCParam wraps it in a nullable union instead of using the bare XDR type.
        class2name.put(Byte.class, "int"); //$NON-NLS-1$
        class2name.put(Boolean.class, "int"); //$NON-NLS-1$
        class2name.put(Character.class, "int"); //$NON-NLS-1$
        class2name.put(Short.class, "int"); //$NON-NLS-1$
        class2name.put(Integer.class, "int"); //$NON-NLS-1$
        class2name.put(Long.class, "hyper"); //$NON-NLS-1$
        class2name.put(Float.class, "float"); //$NON-NLS-1$
        class2name.put(Double.class, "double"); //$NON-NLS-1$
        class2name.put(String.class, "String"); //$NON-NLS-1$
    }

    public RPCGenFormatter(String ref, Class[] intfs) throws ClassNotSerializableException {
        RPCValues values = RPCValues.parse(ref);
        // The two enums go first so the unions queued later can switch on object_type and
        // return_type.
        structsToWrite.add(object_value);
        structsToWrite.add(return_value);
        // Maps Java String to "typedef string String <>;", a variable-length XDR string.
        String_typeDef.type = "String";
        String_typeDef.prefix = "string";
        String_typeDef.sufix = "<>";
        synchronized (name2struct) {
            name2struct.put("String", String_typeDef);
        }
        structsToWrite.add(String_typeDef);
        const_port = "const PROGRAM_PORT = " + values.port_number + ";"; //$NON-NLS-1$
        structsToWrite.add(const_port);
        ArrayList methods = makeStructsAndMethods(intfs);
        structsToWrite.add(makeProgram(values.prog_number, values.prog_ver, methods));
    }

    private RPCProgram makeProgram(int prognum, int progver, ArrayList methods) {
        RPCProgram prog = new RPCProgram();
        prog.num = prognum;
        prog.ver = progver;
        prog.methods = methods;
        return prog;
    }

    private ArrayList makeStructsAndMethods(Class intfs[]) throws ClassNotSerializableException {
        ArrayList methodList = new ArrayList();
        for (int i = 0; i < intfs.length; ++i) {
            Method[] methods = intfs[i].getMethods();
            for (int j = 0; j < methods.length; ++j) {
                RPCMethod method = new RPCMethod();
                // Procedure number is the signature hash read as unsigned, e.g. a hash of -1
                // becomes 4294967295.
                method.num = makePositive(InvocationTarget.Utilities.getSignature(methods[j]).hashCode());
                method.name = methods[j].getName() + "_" + methodNumber++; //$NON-NLS-1$
                Class[] paramTypes = methods[j].getParameterTypes();
                if (paramTypes.length > 1) {
                    RPCStruct paramStruct = new RPCStruct();
                    // For foo_1(int, String) the name grows to
                    // RPCParamStruct_Method_foo_1_Params_int_java_lang_String_ParamRPCUnion_
                    // before the trailing underscore is cut.
                    StringBuffer structName = new StringBuffer("RPCParamStruct_Method_").append(method.name).append("_Params_"); //$NON-NLS-1$ //$NON-NLS-2$
                    paramStruct.fieldNames = new String[paramTypes.length];
                    paramStruct.fieldTypes = new String[paramTypes.length];
                    for (int k = 0; k < paramTypes.length; ++k) {
                        paramStruct.fieldTypes[k] = getRPCParam(paramTypes[k]);
                        paramStruct.fieldNames[k] = "p" + k; //$NON-NLS-1$
                        structName.append(paramStruct.fieldTypes[k]).append("_"); //$NON-NLS-1$
                    }
                    // Drops the last "_" appended in the loop above.
                    paramStruct.setTypeName(structName.substring(0, structName.length() - 1));
                    structsToWrite.add(paramStruct);
                    method.params = paramStruct;
                } else if (paramTypes.length == 1) {
                    // True for every reference type, including arrays and interfaces, so only
                    // primitives take the else branch and are passed as bare XDR types.
                    if (Object.class.isAssignableFrom(paramTypes[0])) {
                        method.params = getObjectParamUnion(paramTypes[0], getRPCParam(paramTypes[0]));
                    } else {
                        method.params = getRPCType(paramTypes[0]);
                    }
                } else {
                    method.params = null;
                }
                method.returnType = getRPCReply(methods[j].getReturnType());
                methodList.add(method);
            }
        }
        return methodList;
    }

    private RPCType getObjectParamUnion(Class clazz, String classRPCType) {
        String name = makeRPCName(clazz, "_ParamRPCUnion"); //$NON-NLS-1$
        RPCUnion union;
        synchronized (name2struct) {
            if ((union = (RPCUnion) name2struct.get(name)) != null) {
                return union;
            }
            union = new RPCUnion();
            union.setTypeName(name);
            union.objtype = classRPCType;
            name2struct.put(name, union);
        }
        structsToWrite.add(union);
        return union;
    }

    private String getRPCParam(Class clazz) throws ClassNotSerializableException {
        String name = makeRPCName(clazz, "_ParamRPCUnion"); //$NON-NLS-1$
        // Re-entrant call for a type already being resolved: return the union name at once, as a
        // forward reference, instead of recursing again.
        if (structsBeingProcessed.contains(name)) {
            return name;
        }
        structsBeingProcessed.add(name);
        RPCType type = getRPCType(clazz);
        // An exact RPCType means a primitive, which cannot be null, so no union is needed;
        // subclasses such as RPCLangType, RPCStruct or RPCTypeDef are wrapped in a union with
        // VAL_NULL so Java null can be sent.
        if (type.getClass() == RPCType.class) {
            structsBeingProcessed.remove(name);
            return type.getTypeName();
        }
        RPCUnion union;
        synchronized (name2struct) {
            // The union may already exist, e.g. created by getObjectParamUnion during the nested
            // getRPCType call for String.
            if ((union = (RPCUnion) name2struct.get(name)) != null) {
                structsBeingProcessed.remove(name);
                return union.getTypeName();
            }
            union = new RPCUnion();
            union.setTypeName(name);
            union.objtype = type.getTypeName();
            name2struct.put(name, union);
        }
        structsToWrite.add(union);
        structsBeingProcessed.remove(name);
        return name;
    }

    private String getRPCReply(Class clazz) throws ClassNotSerializableException {
        // Reply value uses the same nullable param type; for void.class getRPCParam returns
        // "void", and the union is named void_ReplyRPCUnion.
        String paramTypeName = getRPCParam(clazz);
        String name = makeRPCName(clazz, "_ReplyRPCUnion"); //$NON-NLS-1$
        RPCReplyUnion replyUnion;
        synchronized (name2struct) {
            if ((replyUnion = (RPCReplyUnion) name2struct.get(name)) != null) {
                return replyUnion.getTypeName();
            }
            replyUnion = new RPCReplyUnion();
            replyUnion.type = name;
            replyUnion.objtype = paramTypeName;
            name2struct.put(name, replyUnion);
        }
        structsToWrite.add(replyUnion);
        return name;
    }

    private RPCType getRPCType(Class clazz) throws ClassNotSerializableException {
        if (clazz.isPrimitive()) {
            return getRPCPrimitive(clazz);
        }
        if (clazz.isArray()) {
            return getArrayType(clazz);
        }
        // Any RemoteRef or Remote type is sent as the struct built from UnifiedRemoteRef, whatever
        // its own class.
        if (RemoteRef.class.isAssignableFrom(clazz)) {
            return getObjectStruct(UnifiedRemoteRef.class);
        }
        if (Remote.class.isAssignableFrom(clazz)) {
            return getObjectStruct(UnifiedRemoteRef.class);
        }
        if (clazz == String.class) {
            // Reached from getRPCParam(String), this nested call returns at the in-progress check;
            // getObjectParamUnion then registers java_lang_String_ParamRPCUnion with objtype
            // String, which the outer getRPCParam finds in name2struct.
            getRPCParam(String.class);
            return getObjectParamUnion(String.class, "String"); //$NON-NLS-1$
        }
        // Byte's package is java.lang, so only java.lang classes listed in class2name map to plain
        // XDR types; others fall through to a struct.
        if (clazz.getPackage() == Byte.class.getPackage()) {
            RPCType javaLangType = getJavaLangType(clazz);
            if ((javaLangType != null) && (javaLangType.getTypeName() != null)) {
                return javaLangType;
            }
        }
        return getObjectStruct(clazz);
    }

    private RPCType getRPCPrimitive(Class clazz) {
        RPCType prim = new RPCType();
        prim.type = (String) class2name.get(clazz);
        // Returns null for a primitive with no entry in class2name.
        return (prim.type == null) ? null : prim;
    }

    private RPCType getArrayType(Class clazz) throws ClassNotSerializableException {
        Class componentType = clazz.getComponentType();
        RPCTypeDef typeDef = new RPCTypeDef();
        if (componentType.isPrimitive() == false) {
            String typeName = getRPCParam(componentType);
            typeDef.type = "arrayOf_" + typeName; //$NON-NLS-1$
            typeDef.prefix = typeName;
            typeDef.sufix = "<>"; //$NON-NLS-1$
        } else if ((componentType == Byte.TYPE) || (componentType == Boolean.TYPE) || (componentType == Short.TYPE) || (componentType == Character.TYPE)) {
            typeDef.type = "arrayOf_" + componentType.getName(); //$NON-NLS-1$
            typeDef.prefix = "opaque"; //$NON-NLS-1$
            typeDef.sufix = "<>"; //$NON-NLS-1$
        } else {
            RPCType primitiveType = getRPCPrimitive(componentType);
            // Other primitives keep their XDR type, e.g. long[] gives "typedef hyper arrayOf_hyper
            // <>;".
            typeDef.type = "arrayOf_" + primitiveType.getTypeName(); //$NON-NLS-1$
            typeDef.prefix = primitiveType.getTypeName();
            typeDef.sufix = "<>"; //$NON-NLS-1$
        }
        synchronized (name2struct) {
            // An equal typedef is already queued; return this copy without queuing it twice.
            if (name2struct.containsKey(typeDef.getTypeName())) {
                return typeDef;
            }
            name2struct.put(typeDef.getTypeName(), typeDef);
        }
        structsToWrite.add(typeDef);
        return typeDef;
    }

    private RPCType getObjectStruct(Class clazz) throws ClassNotSerializableException {
        String name;
        synchronized (class2name) {
            if ((name = (String) class2name.get(clazz)) == null) {
                name = makeRPCName(clazz, "_RPCStruct"); //$NON-NLS-1$
                class2name.put(clazz, name);
            }
        }
        RPCStruct struct;
        synchronized (name2struct) {
            // The struct is registered only after all its fields are resolved, so this finds
            // completed structs only.
            struct = (RPCStruct) name2struct.get(name);
        }
        if (struct != null) {
            return struct;
        }
        struct = new RPCStruct();
        struct.type = name;
        String type;
        // Marks the class as in progress so a field of the same class, directly or through a
        // cycle, is not expanded again.
        structsBeingProcessed.add(clazz);
        Iterator iter = ClassInfo.getClassInfo(clazz).getSerializableFields();
        ArrayList names = new ArrayList();
        ArrayList types = new ArrayList();
        while (iter.hasNext()) {
            ClassInfo.BeanProperty prop = (ClassInfo.BeanProperty) iter.next();
            if (structsBeingProcessed.contains(prop.getType())) {
                // A field of an in-progress class uses the union name; if getRPCParam is already
                // resolving that union the name is used as a forward reference, otherwise
                // getRPCParam is called to build the union.
                type = makeRPCName(prop.getType(), "_ParamRPCUnion"); //$NON-NLS-1$
                if (structsBeingProcessed.contains(type) == false) {
                    type = getRPCParam(prop.getType());
                }
            } else {
                type = getRPCParam(prop.getType());
            }
            names.add(prop.getName());
            types.add(type);
        }
        structsBeingProcessed.remove(clazz);
        struct.fieldNames = (String[]) names.toArray(EMPTY_STRING_ARRAY);
        struct.fieldTypes = (String[]) types.toArray(EMPTY_STRING_ARRAY);
        synchronized (name2struct) {
            name2struct.put(name, struct);
        }
        structsToWrite.add(struct);
        return struct;
    }

    private static RPCType getJavaLangType(Class clazz) {
        RPCLangType lang = new RPCLangType();
        lang.type = (String) class2name.get(clazz);
        return (lang.type == null) ? null : lang;
    }

    /**
     * Array types recurse on the component with "_array", so int[][] becomes int_array_array plus
     * the suffix; '.' and '$' become '_', e.g. a.B$C becomes a_B_C.
     */
    private static String makeRPCName(Class clazz, String sufix) {
        String name;
        if (clazz.isArray()) {
            name = makeRPCName(clazz.getComponentType(), "_array"); //$NON-NLS-1$
        } else {
            name = clazz.getName();
        }
        return name.replace('.', '_').replace('$', '_') + sufix;
    }

    private static final long makePositive(int i) {
        // Zero-extends the int to a long, keeping the low 32 bits as an unsigned value.
        return i & 0x00000000FFFFFFFFl;
    }

    public String toString() {
        Iterator iter = structsToWrite.iterator();
        StringWriter sw = new StringWriter();
        while (iter.hasNext()) {
            // Each declaration is followed by a blank line.
            sw.write(iter.next() + "\n\n"); //$NON-NLS-1$
        }
        return sw.toString();
    }

    public static void main(String[] args) {
        try {
            // Wrong argument count prints usage and exits with status 0, as does any failure
            // below.
            if (args.length != 1) {
                printUsage();
                System.exit(0);
            }
            System.out.println(new RPCGenFormatter(args[0]).toString());
        } catch (Exception ex) {
            printUsage();
            System.out.println("\n.x file generation unsuccessful");
            ex.printStackTrace();
            System.exit(0);
        }
    }

    /**
     * Loads the interface classes named in the reference before delegating to the main
     * constructor.
     */
    RPCGenFormatter(String ref) throws ClassNotSerializableException, ClassNotFoundException {
        this(ref, loadInterfaces(ref));
    }

    private static Class[] loadInterfaces(String ref) throws ClassNotFoundException {
        String ints;
        try {
            ints = RPCValues.getTagValue(ref, "interfaces"); //$NON-NLS-1$
        } catch (IllegalArgumentException ex) {
            RuntimeException ex2 = new RuntimeException("Invalid unified remote reference"); //$NON-NLS-1$
            ex2.initCause(ex);
            throw ex2;
        }
        // Interface names are separated by single spaces in the "interfaces" tag; each must be
        // loadable with Class.forName.
        StringTokenizer tokenizer = new StringTokenizer(ints, " "); //$NON-NLS-1$
        Class[] clazz = new Class[tokenizer.countTokens()];
        int i = 0;
        while (tokenizer.hasMoreTokens()) {
            clazz[i++] = Class.forName(tokenizer.nextToken());
        }
        return clazz;
    }

    private static void printUsage() {
        System.out.println("\nUsage: java [-cp classpath] edu.emory.mathcs.rmix.spi.rpcx.rpc.RPCGenFormatter \"unified_remote_reference\""); //$NON-NLS-1$
    }

    private static final class RPCProgram {

        int num;
        int ver;
        ArrayList methods;

        public String toString() {
            StringBuffer buf = new StringBuffer("program PROG"); //$NON-NLS-1$
            // Program and version names use hex, e.g. num 0x20000001 and ver 1 give PROG20000001
            // and VERS1, while the assigned numbers are printed unsigned in decimal, e.g. "} =
            // 536870913;".
            buf.append(Integer.toHexString(num)).append(" {\n   version VERS"); //$NON-NLS-1$
            buf.append(Integer.toHexString(ver)).append(" {\n"); //$NON-NLS-1$
            Iterator iter = methods.iterator();
            while (iter.hasNext()) {
                buf.append(iter.next().toString()).append("\n\n"); //$NON-NLS-1$
            }
            buf.append("   } = ").append(makePositive(ver)).append(";\n} = ").append(makePositive(num)).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
            return buf.toString();
        }
    }

    private static final class RPCMethod {

        long num;
        RPCType params;
        String returnType;
        String name;

        public String toString() {
            StringBuffer ret = new StringBuffer(returnType);
            ret.append(" ").append(name).append("( "); //$NON-NLS-1$ //$NON-NLS-2$
            if (params != null) {
                // A procedure always takes one argument named p0; methods with several parameters
                // pass a generated struct.
                ret.append(params.type).append(" p0"); //$NON-NLS-1$
            } else {
                ret.append("void"); //$NON-NLS-1$
            }
            ret.append(" ) = ").append(num).append(";"); //$NON-NLS-1$ //$NON-NLS-2$
            return ret.toString();
        }
    }

    private static class RPCType {

        protected String type;

        String getTypeName() {
            return type;
        }

        void setTypeName(String type) {
            this.type = type;
        }
    }

    private static class RPCLangType extends RPCType {

        private RPCLangType() {
            super();
        }
    }

    private static final class RPCTypeDef extends RPCType {

        String prefix = ""; //$NON-NLS-1$
        String sufix = ""; //$NON-NLS-1$

        public String toString() {
            // Renders "typedef prefix type suffix;", e.g. "typedef int arrayOf_int <>;".
            return "typedef " + prefix + " " + type + (sufix.length() > 0 ? " " + sufix : "") + ";"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }

    private static final class RPCStruct extends RPCType {

        String[] fieldNames;
        String[] fieldTypes;

        public String toString() {
            String ret = "struct " + type + "{\n"; //$NON-NLS-1$ //$NON-NLS-2$
            for (int i = 0; i < fieldNames.length; ++i) {
                ret += "   " + fieldTypes[i] + " " + fieldNames[i] + ";\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            ret += "};"; //$NON-NLS-1$
            return ret;
        }
    }

    private static final class RPCUnion extends RPCType {

        String objtype;

        public String toString() {
            // VAL_OBJECT carries the value and VAL_NULL carries nothing, which lets a Java null be
            // encoded.
            String ret = "union " + type + " switch (object_type type) {\n"; //$NON-NLS-1$ //$NON-NLS-2$
            ret += "case VAL_OBJECT:\n   " + objtype + " object_value;\n"; //$NON-NLS-1$ //$NON-NLS-2$
            ret += "case VAL_NULL:\n     void;\n};"; //$NON-NLS-1$
            return ret;
        }
    }

    private static final class RPCReplyUnion extends RPCType {

        String objtype;

        public String toString() {
            // RET_NORMAL carries the result, or nothing for void, and RET_ABRUPT carries the
            // exception message as a String.
            String ret = "union " + type + " switch (return_type type) {\n"; //$NON-NLS-1$ //$NON-NLS-2$
            if ("void".equals(objtype)) {
                ret += "case RET_NORMAL:\n   void;\n"; //$NON-NLS-1$
            } else {
                ret += "case RET_NORMAL:\n   " + objtype + " reply_value;\n"; //$NON-NLS-1$ //$NON-NLS-2$
            }
            ret += "case RET_ABRUPT:\n   String exception_message;\n};"; //$NON-NLS-1$
            return ret;
        }
    }
}
