/*
 * Builds a StatisticValue from a statistic-definition annotation, choosing the subclass by the
 * annotation's type. It copies the annotation's name and its default, or its JSON layout for the
 * int-array kind. Any other annotation yields null, so callers must check the result.
 */
package com.netease.nrtc.monitor.statistics.anno;

import java.lang.annotation.Annotation;

public class StatisticValueFactory {
    /**
     * Returns the raw type because the element type depends on which annotation matched.
     */
    public static StatisticValue create(Annotation anno){
        if(anno instanceof StatisticDefineInt){
            StatisticDefineInt define=(StatisticDefineInt) anno;
            return new IntStatisticValue(define.name(),define.defaultValue());
        }else if(anno instanceof StatisticDefineBoolean){
            StatisticDefineBoolean define=(StatisticDefineBoolean)anno;
            return new BooleanStatisticValue(define.name(),define.defaultValue());
        }else if(anno instanceof StatisticDefineLong){
            StatisticDefineLong define=(StatisticDefineLong) anno;
            return new LongStatisticValue(define.name(),define.defaultValue());
        }else if(anno instanceof StatisticDefineString){
            StatisticDefineString define=(StatisticDefineString)anno;
            return new StringStatisticValue(define.name(),define.defaultValue());
        }else if(anno instanceof StatisticDefineFloat){
            StatisticDefineFloat define=(StatisticDefineFloat) anno;
            return new FloatStatisticValue(define.name(),define.defaultValue());
        }else if(anno instanceof StatisticDefineInts){
            StatisticDefineInts define=(StatisticDefineInts)anno;
            // Int-array definitions carry no default, so the value starts out null and any null or
            // empty array reads as unset.
            return new IntArrayStatisticValue(define.name(),define.jsonLayout());
        }

        return null;
    }

}
