package lorlelin.util.thread;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * A static utility routine for the common reflection related tasks.
 * 
 */
public class ReflectionUtil{

    /* wrappers for the primitive types */
    static Class booleanWrapper;
    /**
     * These fields start null and are filled the first time getPrimitiveWrapper sees the matching
     * primitive.
     */
    static Class floatWrapper;
    static Class longWrapper;
    static Class integerWrapper;
    static Class shortWrapper;
    static Class byteWrapper;
    static Class doubleWrapper;
    static Class characterWrapper;

    /**
     * Determines if the given object has the given method
     * @param object the object to check for the method
     * @param methodName the name of the method to look for
     * @return a boolean indicating if the given object has the given method
     */
    public static boolean hasMethod(Object object, String methodName) {
        return hasMethod(object.getClass(), methodName);
    }
    
    /**
     * Determines if the given class has the given method
     * @param theClass the class to check for the method
     * @param methodName the name of the method to look for
     * @return a boolean indicating if the given class has the given method
     */
    public static boolean hasMethod(Class theClass, String methodName) {
        // getMethods lists public methods only, inherited ones included, so a private or protected
        // method with this name is never reported.
        Method [] methods = theClass.getMethods();
        boolean found = false;
        for (int i=0; i < methods.length; i++) {
            Method tmpMethod = methods[i];
            // Only the name is compared, so any overload counts, whatever its parameters.
            if(tmpMethod.getName().equals(methodName)) {
                found = true;
                break;
            }
        }
        return found;
    }
    
    /**
     * Gets the appropriate method from the given object for the given method
     * name that takes no args
     * @param object the given object
     * @param methodName the name of the method to obtain 
     * @return a java dynamic method instance
     */
    public static Method getMethod(Object object, String methodName) throws Exception{
        // The null literal selects the Class[] overload, since Class[] is the more specific array
        // type. Class.getMethod treats a null parameter array as no parameters.
        return getMethod(object, methodName, null);
    }
    
    /**
     * Gets the appropriate method from the given object for the given method
     * name and with the given parameter types
     * @param object the given object
     * @param methodName the name of the method to obtain 
     * @param parameterTypes the parameter types of the desired method
     * @return a java dynamic method instance
     */
    public static Method getMethod(Object object, String methodName, 
                                   Class [] parameterTypes) throws Exception{

        return getMethod(object.getClass(), methodName, parameterTypes);
    }

    /**
     * Gets the appropriate method from the given class for the given method
     * name and arguments to the method
     * @param theClass the given class
     * @param methodName the name of the method to obtain 
     * @param args the arguments whose classes give the parameter types
     * @return a java dynamic method instance
     */
    public static Method getMethod(Class theClass, String methodName, 
                                   Object[] args) throws Exception{
       
        Class [] parameterTypes = getParameterTypes(args);
        return getMethod(theClass, methodName, parameterTypes);
    }
    
    /**
     * Gets the appropriate method from the given class for the given method
     * name and parameter types of the method
     * @param theClass the given class
     * @param methodName the name of the method to obtain 
     * @param parameterTypes the parameter types of the desired method
     * @return a java dynamic method instance
     */
    public static Method getMethod(Class theClass, String methodName, 
                                   Class [] parameterTypes) throws Exception{
        Method methodToReturn = null;
        try {
            // Exact lookup first. Argument types often come from the runtime classes of arguments,
            // such as Integer for an int parameter, which this lookup cannot match; the search
            // below covers that case.
            methodToReturn = theClass.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException nsme) {
            // if the direct method invocation didn't work, 
            //we can't expect the user knows exactly the 
            // parameter types as primitive or their 
            // associate wrapper classes.
            // if passed parameters for the method are not exact match, 
            // then we should try assignment compatible search as well
            // before failing
            List methods = getMethodsWithName(theClass, methodName);
            // The first compatible overload in getMethods order wins. That order is unspecified,
            // so with several compatible overloads the choice is not fixed.
            for(int i=0; i < methods.size(); i++) {
                Method tmpMethod = (Method) methods.get(i);
                Class [] methodsParams = tmpMethod.getParameterTypes();
                int methodParamSize = methodsParams.length;
                if(methodParamSize == (parameterTypes == null ? 0 : parameterTypes.length)) {
                    boolean match = true;
                    for(int n=0; n < methodParamSize; n++) {
                        if( !isAssignmentCompatible(methodsParams[n], parameterTypes[n])) {
                            match = false;
                            break;
                        }
                    }
                    if(match) {
                        methodToReturn = tmpMethod;
                        break;
                    }
                }
                
            }
        }
        // Null when neither the exact lookup nor the compatible search finds a method; no
        // exception is thrown for that case.
        return methodToReturn;
    }
    
    /**
     * True when a value of type parameterization can be passed for parameterType: a subclass or
     * implementor, or, for a primitive parameter, exactly its wrapper class. There is no widening,
     * so a Short does not match an int parameter, and a primitive argument type never matches a
     * wrapper parameter.
     */
    public final static boolean isAssignmentCompatible(Class parameterType, Class parameterization) {
        if (parameterType.isAssignableFrom(parameterization)) 
        {
            return true;
        }
        if (parameterType.isPrimitive()) 
        {
            Class parameterWrapperClazz = getPrimitiveWrapper(parameterType);
            if (parameterWrapperClazz != null) 
            {
                // Exact wrapper equality only, so Integer matches int but Long does not.
                return parameterWrapperClazz.equals(parameterization);
            }        
        }

        return false;
    }
    
    /**
     * Wraps the checked ClassNotFoundException in an unchecked NoClassDefFoundError, keeping it as
     * the cause, so getPrimitiveWrapper needs no throws clause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
        }
    }    

    /**
     * Returns the wrapper class for one of the eight primitive types, or null for anything else,
     * including void.class and reference types. Each wrapper is loaded by name once and cached in
     * its static field.
     */
    public static Class getPrimitiveWrapper(Class primitiveType)
    {
        if (boolean.class.equals(primitiveType)) 
        {
            return booleanWrapper == null ? (booleanWrapper = loadClass("java.lang.Boolean"))
                                          : booleanWrapper;
        } 
        else if (float.class.equals(primitiveType)) 
        {
            return floatWrapper == null ? (floatWrapper = loadClass("java.lang.Float"))
                                        : floatWrapper;
        } 
        else if (long.class.equals(primitiveType)) 
        {
            return longWrapper == null ? (longWrapper = loadClass("java.lang.Long"))
                                       : longWrapper;
        } 
        else if (int.class.equals(primitiveType)) 
        {
            return integerWrapper == null ? (integerWrapper = loadClass("java.lang.Integer"))
                                          : integerWrapper;
        } 
        else if (short.class.equals(primitiveType)) 
        {
            return shortWrapper == null ? (shortWrapper = loadClass("java.lang.Short"))
                                        : shortWrapper;
        } 
        else if (byte.class.equals(primitiveType)) 
        {
            return byteWrapper == null ? (byteWrapper = loadClass("java.lang.Byte"))
                                       : byteWrapper;
        } 
        else if (double.class.equals(primitiveType)) 
        {
            return doubleWrapper == null ? (doubleWrapper = loadClass("java.lang.Double"))
                                         : doubleWrapper;
        } 
        else if (char.class.equals(primitiveType)) 
        {
            return characterWrapper == null ? (characterWrapper = loadClass("java.lang.Character"))
                                            : characterWrapper;
        }

        return null;
    }    
    
    /**
     * Returns an array of parameter class types for the given args array
     * @param args the array of args to get class types for
     * @return an array of parameter class types for the given args array 
     */
    public static Class [] getParameterTypes(Object [] args) {
        // Each argument must be non-null, since its runtime class supplies the type. The result
        // never holds primitive classes, only wrappers for boxed values.
        Class []  parameterTypes = new Class[args.length];
        for(int i=0; i < parameterTypes.length; i++) {
            parameterTypes[i] = args[i].getClass();
        }
        return parameterTypes;
    }

    /**
     * Gets the appropriate method from the given object for the given method
     * name and arguments to the method
     * @param object the given object
     * @param methodName the name of the method to obtain 
     * @param args the arguments whose classes give the parameter types
     * @return a java dynamic method instance
     */
    public static Method getMethod(Object object, String methodName, 
                                   Object[] args) throws Exception{
       
        Class [] parameterTypes = getParameterTypes(args);
        return getMethod(object, methodName, parameterTypes);
    }
    
    /**
     * Builds and returns an object instance, using the default constructor
     * of the given class
     * @param theClass the class to build the instance of
     * @return the built object instance
     */ 
    public static Object getObject(Class theClass)throws Exception{
        try {
            // Needs a no-arg constructor accessible from this class. Any failure is rethrown as a
            // bare Exception with no message or cause.
            return theClass.newInstance();
        } catch (Exception exception){
            throw new Exception();
        }
    }
    
    /**
     * Builds and returns an object instance, using the default constructor
     * of the class with the given name
     * @param className the name of the class to build the instance of
     * @return the built object instance
     */ 
    public static Object getObject(String className) throws Exception{
        Object object = null;
        try{
            // A missing class and a failed construction both surface as the same bare Exception.
            Class theClass = Class.forName(className);
            object = getObject(theClass);
            return object;
        } catch (Exception exception) {
            throw new Exception();
        }
    }

    /**
     * Builds and returns an object instance, using the constructor of the
     * given class whose parameter types are the classes of the given args
     * @param className the name of the class to build the instance of
     * @param args the arguments to the constructor of the class
     * @return the built object instance
     */ 
    public static Object getObject(String className,
                                   List args) throws Exception{
        try {
            // Constructor lookup is exact on the runtime classes of the arguments, so a
            // constructor declared with an interface, supertype or primitive parameter is not
            // found. A null element fails here and surfaces as the bare Exception.
            Class [] argClasses = new Class[args.size()];
            for(int i=0; i < args.size(); i++) {
                argClasses[i] = args.get(i).getClass();
            }
            Class theClass = Class.forName(className);
            Constructor theConstructor = 
                theClass.getConstructor(argClasses);
            return theConstructor.newInstance(args.toArray());
        } catch (Exception exception){
            throw new Exception();
        }
    }

    /**
     * Builds and returns an object instance, using the constructor
     * containing the interfaces classes for all of its parameters, 
     * of the given class
     * @param className the name of the class to build the instance of
     * @param args the arguments to the constructor of the class
     * @return the built object instance
     */ 
    public static Object getObjectWithInterfaceConstructor(String className,
                                   List args) throws Exception{
        try {
            Class [] argClasses = new Class[args.size()];
            for(int i=0; i < args.size(); i++) {
                argClasses[i] = args.get(i).getClass();
            }
            Class theClass = Class.forName(className);
            // getConstructors returns only public constructors, in no fixed order, and the first
            // whose parameters all accept the arguments is used. Primitive parameters never match
            // because isAssignableFrom does not unbox.
            Constructor [] constructors = theClass.getConstructors();
            Constructor theConstructor = null;
            for(int i=0; i < constructors.length; i++) {
                Constructor tmpConstructor = constructors[i];
                Class [] tmpParamTypes = tmpConstructor.getParameterTypes();
                boolean allParamsMatch = tmpParamTypes.length == argClasses.length;
                for(int paramIndex = 0; allParamsMatch && paramIndex < tmpParamTypes.length; paramIndex++) {
                    Class tmpParam = tmpParamTypes[paramIndex];
                    if(!tmpParam.isAssignableFrom(argClasses[paramIndex])) {
                        allParamsMatch = false;
                    }
                }
                if(allParamsMatch) {
                    theConstructor = tmpConstructor;
                    break;
                }
            }
            // If no constructor matched, theConstructor is still null and the resulting exception
            // is rethrown as the bare Exception.
            return theConstructor.newInstance(args.toArray());
        } catch (Exception exception){
            throw new Exception();
        }
    }

    /**
     * Dynamically calls a method on the given object.  The method
     * is called based on the method name and the parameter signature
     * that is passed in.
     * @param object the object to receive the method call
     * @param methodName the name of the method to call
     * @param args the parameters to the method we are calling
     * @return the object returned from the invoked method
     */
    public static Object invokeMethod(Object object, String methodName, 
                                      Object [] args) throws Exception {
        Object returnObject = null;

        try{
            // Arguments are looked up by their runtime classes, so wrapper arguments can reach
            // primitive parameters through the compatible search, and invoke unboxes them.
            Method theMethod = getMethod(object, methodName, args);
            returnObject = theMethod.invoke(object, args);             
            return returnObject;
            
        } catch( IllegalAccessException iae) {
            throw new Exception(); 
        } catch( InvocationTargetException ite) {
            // The exception thrown by the invoked method is only printed to standard error; the
            // Exception thrown to the caller does not carry it. Exceptions other than the two
            // caught here reach the caller unchanged.
            ite.getTargetException().printStackTrace();
            throw new Exception(); 
        }
    }
    
    /**
     * Returns a list of all the public methods 
     * of the given Class
     * @param theClass the class to get the methods of
     * @return a list of all the public methods 
     * of the given Class
     */
    public static List getMethods(Class theClass) {
        // Copied into an ArrayList because toList returns a fixed-size view of the array, and the
        // filters below remove from the returned list.
        return new ArrayList(ListUtil.toList(theClass.getMethods()));
    }

    public static List getMethodNames(List methods) {
        List methodNames = new ArrayList();
        for(int i=0; i < methods.size(); i++) {
            methodNames.add(((Method) methods.get(i)).getName());
        }
        return methodNames;
    }
    
    /**
     * Each entry is the name followed by fully qualified parameter class names, for example
     * "setName(java.lang.String)" or "run()".
     */
    public static List getMethodNamesWithParams(List methods) {
        List methodNames = new ArrayList();
        for(int i=0; i < methods.size(); i++) {
            Method tmpMethod = (Method) methods.get(i);
            Class [] tmpParamTypes = tmpMethod.getParameterTypes();
            String [] tmpParamTypeStrs = new String[tmpParamTypes.length];
            for(int i2=0; i2 < tmpParamTypeStrs.length; i2++) {
                Class tmpParamClass = tmpParamTypes[i2];
                tmpParamTypeStrs[i2] = tmpParamClass.getName();
            }
            String tmpParamListStr = ListUtil.buildDeliminatedStrWithMarkers(tmpParamTypeStrs, "(", ")", ",");
            methodNames.add(tmpMethod.getName()+tmpParamListStr);
        }
        return methodNames;
    }

    public static List getMethodsWithName(Class theClass, String name) {
        List methods = getMethods(theClass);
        // Walks from the end so that a removal never shifts an element not yet visited.
        for(int i=methods.size()-1; i >= 0; i--) {
            Method tmpMethod = (Method) methods.get(i);
            if( !tmpMethod.getName().equals(name)) {
                methods.remove(tmpMethod);
            }
        }
        return methods;
    }

    public static List getMethodsPrefixedWith(Class theClass, String prefix) {
        List methods = getMethods(theClass);
        for(int i=methods.size()-1; i >= 0; i--) {
            Method tmpMethod = (Method) methods.get(i);
            if( !tmpMethod.getName().startsWith(prefix)) {
                methods.remove(tmpMethod);
            }
        }
        return methods;
    }

    /**
     * Matches by name prefix alone, so a method such as "settle" is included and the parameter
     * count is not checked.
     */
    public static List getSetters(Class theClass) {
        return getMethodsPrefixedWith(theClass, "set");
    }

    /**
     * Includes getClass, which every class inherits from Object.
     */
    public static List getGetters(Class theClass) {
        return getMethodsPrefixedWith(theClass, "get");
    }

    /**
     * Changes the given list in place, keeping only methods whose name is in names.
     */
    public static void filterMethodsByName(List methods, List names) {
        for(int i=methods.size()-1; i >= 0; i--) {
            boolean methodMeetsCriteria = false;
            Method tmpMethod = (Method) methods.get(i);
            String tmpMethodName = tmpMethod.getName();
            if(names.contains(tmpMethodName)) {
                methodMeetsCriteria = true;
            }
            if( !methodMeetsCriteria) {
                methods.remove(tmpMethod);
            }
        }
    }

    /**
     * Changes the given list in place, keeping only methods that take no parameters.
     */
    public static void filterMethodsByEmptyArgs(List methods){
        for(int i=methods.size()-1; i >= 0; i--) {
            Method tmpMethod = (Method) methods.get(i);
            Class [] tmpParamClasses = tmpMethod.getParameterTypes();
            if(tmpParamClasses != null &&
               tmpParamClasses.length > 0) {
                methods.remove(tmpMethod);
            }
        }
    }

    /**
     * @param object - any object 
     * @return a new instance of the object class, using the default constructor
     */
    public static Object buildSimilar(Object object) {
        // Returns null, after printing the exception to standard error, when the class has no
        // usable no-arg constructor; callers casting the result must handle that.
        Object similarObject = null;
        Class theClass = object.getClass();
        try {
            similarObject = getObject(theClass);
        }
        catch(Exception exception) {
            System.err.println(exception);
        }
        return similarObject;
    }
}
