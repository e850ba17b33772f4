package com.dg.newmeet.network;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import h.h0;
import h.j0;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import l.f_2;

/**
 * Uses Gson in both directions and accepts every type, so it never declines a conversion.
 */
public class GsonConverterFactory extends f_2.a_2 {
    private final Gson gson;

    public static GsonConverterFactory create() {
        return create(new Gson());
    }

    public static GsonConverterFactory create(Gson gson) {
        return new GsonConverterFactory(gson);
    }

    private GsonConverterFactory(Gson gson) {
        // Fails at construction rather than on the first request.
        if (gson == null) throw new NullPointerException("gson == null");
        this.gson = gson;
    }

    @Override
    public f_2<j0, ?> a(Type type, Annotation[] annotations, l.s retrofit) {
        // Annotations are ignored. Each call builds a new converter for the given type.
        return new GsonResponseBodyConverter<>(this.gson, type);
    }

    @Override
    public f_2<?, h0> a(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, l.s retrofit) {
        TypeAdapter adapter = this.gson.getAdapter(TypeToken.get(type));
        return new GsonRequestBodyConverter<>(this.gson, adapter);
    }
}
