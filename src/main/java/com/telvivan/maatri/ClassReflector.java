package com.telvivan.maatri;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

/** Reflects on a persistable class. */
class ClassReflector {
    private Class reflectedClass = null;

    ClassReflector(Class clas) {
        reflectedClass = clas;
    }

    Class getReflectedClass(){
        return reflectedClass;
    }

    /** Checks that the class may be stored. */
    void load() throws MaatriException {
        SupportUtils.validatePersistable(reflectedClass);
    }

    /**
     * Returns, in method-name order, the public accessors (get..., no parameters, not Object's)
     * whose return types pass SupportUtils.isSupportedType(option, type).
     */
    Vector getMethods(int option) throws MaatriException {
        Method []methods = reflectedClass.getMethods();
        Arrays.sort(methods, (a, b) -> a.getName().compareTo(b.getName()));
        Vector accessors = new Vector();
        for (int x=0; x<methods.length; x++) {
            Method m = methods[x];
            if (m.getName().startsWith("get") && m.getParameterTypes().length == 0
                && m.getDeclaringClass() != Object.class
                && SupportUtils.isSupportedType(option, m.getReturnType()))
                accessors.add(m);
        }
        return accessors;
    }
}
