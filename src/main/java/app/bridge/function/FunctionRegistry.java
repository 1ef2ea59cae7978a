package app.bridge.function;

import com.dallarex.bracelet.utils.function.FunctionException;

import java.util.HashMap;

/**
 * Registry of named functions that can be looked up and invoked by name.
 */
public class FunctionRegistry {

    /**
     * Each of the three maps stays null until the first function of its kind is added, so every
     * reader must check for null. One name can be registered once in each map independently.
     */
    public HashMap<String, ParamFunction> paramFunctions;

    public HashMap<String, VoidFunction> voidFunctions;

    public HashMap<String, ResultFunction> resultFunctions;

    /**
     * Registers an ParamFunction to this registry. If this registry currently
     * holds an entry mapped to the same name as the passed ParamFunction,
     * that entry will be overwritten.
     *
     * @param func ParamFunction to be added.
     * @return this registry.
     */
    public FunctionRegistry addParamFunction(ParamFunction func) {
        // A null function is ignored and the registry is still returned, so a chained add never
        // breaks.
        if (func == null) {
            return this;
        }
        if (paramFunctions == null) {
            paramFunctions = new HashMap<>(1);
        }
        // The key is read from func.name at insert time; changing the name afterwards leaves the
        // entry under the old key.
        paramFunctions.put(func.name, func);
        return this;
    }

    /**
     * Registers a VoidFunction to this registry. If this registry currently
     * holds an entry mapped to the same name as the passed VoidFunction,
     * that entry will be overwritten.
     *
     * @param func VoidFunction to be added.
     * @return this registry.
     */
    public FunctionRegistry addVoidFunction(VoidFunction func) {
        if (func == null) {
            return this;
        }
        if (voidFunctions == null) {
            voidFunctions = new HashMap<>(1);
        }
        voidFunctions.put(func.name, func);
        return this;
    }

    /**
     * Registers a ResultFunction to this registry. If this registry currently
     * holds an entry mapped to the same name as the passed ResultFunction,
     * that entry will be overwritten.
     *
     * @param func ResultFunction to be added.
     * @return this registry.
     */
    public FunctionRegistry addResultFunction(ResultFunction func) {
        if (func == null) {
            return this;
        }
        if (resultFunctions == null) {
            resultFunctions = new HashMap<>(1);
        }
        resultFunctions.put(func.name, func);
        return this;
    }

    /**
     * 执行无返回值方法.
     *
     * @param name function name.
     * @throws FunctionException Thrown, if no function is mapped to name.
     * Exceptions that happen inside the invoke method
     * of the function won't be handled here but will
     * be forwarded one the call stack.
     */
    public void callVoidFunction(final String name) throws FunctionException {
        // Only an unknown name raises FunctionException here; an exception thrown by invoke
        // propagates unchanged.
        VoidFunction func = null;
        if (voidFunctions != null) {
            func = voidFunctions.get(name);
            if (func != null) {
                func.invoke();
            }
        }
        // func is non-null here only after it was found and invoked, so this throws just for an
        // unknown name or an empty registry.
        if (func == null) {
            throw new FunctionException("\u6ca1\u6709\u6b64\u51fd\u6570");
        }
    }

    /**
     * Calls an ParamFunction that is mapped to passed the name of the
     * function. Does nothing if no function is mapped to name.
     *
     * @param name  Name of ParamFunction that should be called.
     * @param param Generic type to pass to the ParamFunction that should
     *              be called.
     */
    public <Param> void callParamFunction(final String name, final Param param) {
        // Unlike the other call methods, a missing name is silently ignored. ParamFunction is used
        // raw, so param is not type-checked here; a mismatched type fails inside invoke.
        ParamFunction func = null;
        if (paramFunctions != null) {
            func = paramFunctions.get(name);
            if (func != null) {
                func.invoke(param);
            }
        }
    }

    /**
     * Calls the ResultFunction mapped to name and returns its result,
     * cast to resultClass if one is given.
     *
     * @throws FunctionException Thrown, if no function is mapped to name.
     */
    public <Result, Param> Result callResultFunction(final String name, final Param param, final Class<Result> resultClass) throws FunctionException {
        ResultFunction func = null;
        if (resultFunctions != null) {
            func = resultFunctions.get(name);
            if (func != null) {
                // With resultClass given, a wrong result type fails here with ClassCastException.
                // Without it, the unchecked cast moves that failure to where the caller uses the
                // value. A null result passes either way.
                if (resultClass != null) {
                    return resultClass.cast(func.invoke(param));
                } else {
                    return (Result) func.invoke(param);
                }
            }
        }
        if (func == null) {
            throw new FunctionException("\u6ca1\u6709\u6b64\u51fd\u6570");
        }
        // Every path above already returns or throws; this line only satisfies the compiler.
        return null;
    }

    /**
     * name is the registry key for all three function kinds.
     */
    public static abstract class BaseFunction {

        public String name;

        public BaseFunction(String name) {
            this.name = name;
        }
    }

    public static abstract class VoidFunction extends BaseFunction {

        /**
         * The sole constructor.
         *
         * @param name The name that maps to this VoidFunction.
         */
        public VoidFunction(String name) {
            super(name);
        }

        /**
         * Abstract method to invoke this VoidFunction.
         */
        public abstract void invoke();
    }

    public static abstract class ParamFunction<Param> extends BaseFunction {

        /**
         * The sole constructor.
         *
         * @param name The name that maps to this ParamFunction.
         */
        public ParamFunction(String name) {
            super(name);
        }

        /**
         * Abstract method to invoke this ParamFunction.
         *
         * @param param A generic type parameter.
         */
        public abstract void invoke(Param param);
    }

    public static abstract class ResultFunction<Result, Param> extends BaseFunction {

        /**
         * The sole constructor.
         *
         * @param name The name that maps to this ResultFunction.
         */
        public ResultFunction(String name) {
            super(name);
        }

        /**
         * Abstract method to invoke this ResultFunction.
         * @param param A generic type parameter.
         */
        public abstract Result invoke(Param param);
    }



}
