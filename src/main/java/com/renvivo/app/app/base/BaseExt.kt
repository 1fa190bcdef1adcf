package com.renvivo.app.app.base

import android.os.Bundle
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/** The type arguments that [screen]'s class gives to [base] (its view model and binding classes). */
internal fun typeArguments(screen: Any, base: Class<*>): Array<Type> {
    var type: Type? = screen.javaClass.genericSuperclass
    while (type != null) {
        if (type is ParameterizedType && type.rawType == base) return type.actualTypeArguments
        type = ((if (type is ParameterizedType) type.rawType else type) as Class<*>).genericSuperclass
    }
    error("${screen.javaClass.name} does not extend ${base.name} with type arguments")
}

/** Copies each extra into the public field of the same name declared below [base] (@JvmField). */
@Suppress("DEPRECATION")
internal fun injectExtras(screen: Any, base: Class<*>, extras: Bundle?) {
    extras ?: return
    var cls: Class<*> = screen.javaClass
    while (cls != base) {
        for (field in cls.declaredFields) {
            if (!Modifier.isPublic(field.modifiers) || Modifier.isStatic(field.modifiers) || !extras.containsKey(field.name)) continue
            val value = extras.get(field.name)
            if (value != null || !field.type.isPrimitive) field.set(screen, value)
        }
        cls = cls.superclass
    }
}
