/*
 * Reads a public field of an object at evaluation time. The parent subtree is evaluated first,
 * then the field named by memberID is looked up by reflection on the value's runtime class and
 * read. The parser builds this node for "expr.name" without parentheses.
 */
package com.soldetix.ice.interpreter.expression;

import com.soldetix.ice.interpreter.ICEContextsStack;

import java.lang.reflect.Field;

public class ICEMemberReferenceNode extends ICEUnaryOperation implements ICEExpressionTreeNode
{

    private String memberID;

    public ICEMemberReferenceNode(ICEExpressionTreeNode node, String memberID) {
        this.node = node;
        this.memberID = memberID;
    }

    public Object getObjectValue(final ICEContextsStack contexts) throws ICEExpressionEvaluationException{
        if (node == null) throw new ICEExpressionEvaluationException("Cannot access a \"null\" object.");

        try {
            Object object = node.getObjectValue(contexts);
            // getField finds public fields only, including inherited ones, so a non-public or
            // absent name raises NoSuchFieldException.
            Field member = object.getClass().getField(memberID);
            return member.get(object);
        }
        catch (NoSuchFieldException e) {
            throw new ICEExpressionEvaluationException("No such class member: "+memberID,e.getCause());
        }
        catch (IllegalAccessException e) {
            throw new ICEExpressionEvaluationException("Cannot access class member: "+memberID,e.getCause());
        }
    }
}
