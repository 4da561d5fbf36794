/*
 * Runs the checks that must pass before selected dimension members are deleted, in two stages:
 * checkBasic4DeleteMember for an empty selection and preset members, then checkQuote4DeleteMember
 * for references elsewhere in the model. Both return a message to refuse the deletion or null to
 * allow it, and all their input comes from the DelMembContext. After a refusal a caller reads
 * resultShowType from the context to choose between a form and a message box.
 */
package kd.fi.bcm.formplugin.dimension.deletemember;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.AbstractDeleteMemberValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.InvChangeValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.InvQueryValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.LinkMappingValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.RecordTmplSettingValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.TemplateLinkDimSettingValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.TemplateQuoteValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.UserDefinedValidator;

/**
 * Checks run before dimension members are deleted. A refusal message comes back with the way
 * to show it set in the context.
 */
public class MemberDelete {

    /** Show the references in the dimension operation form. */
    public static final String SHOW_FORM = "showform";
    /** Show the message in a message box. */
    public static final String SHOW_MESSAGE = "showmessage";

    private MemberDelete() {
    }

    /** Preset members of the selection cannot be deleted. */
    public static String checkBasic4DeleteMember(DelMembContext ctx) {
        // An empty selection is refused before any query, so the exists query never gets an empty
        // in-list.
        if (ctx.getSelectMemberIds().isEmpty()) {
            return ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin");
        }
        // One exists query covers the whole selection; a single preset member refuses all of them.
        boolean hasSysMember = QueryServiceHelper.exists(ctx.getEntityId(),
                new QFilter[]{new QFilter("id", "in", ctx.getSelectMemberIds()), new QFilter("issysmember", "=", true)});
        return hasSysMember ? ResManager.loadKDString("系统预置成员不允许删除。", "MemberDelete_0", "fi-bcm-formplugin") : null;
    }

    /** Runs the reference checks by weight and gives the first refusal, or null. */
    public static String checkQuote4DeleteMember(DelMembContext ctx) {
        // Every validator gets the same context object, so what one sets on it is seen by those
        // after it.
        List<AbstractDeleteMemberValidator> validators = Arrays.asList(new UserDefinedValidator(ctx), new LinkMappingValidator(ctx),
                new RecordTmplSettingValidator(ctx), new TemplateLinkDimSettingValidator(ctx), new InvChangeValidator(ctx),
                new InvQueryValidator(ctx), new TemplateQuoteValidator(ctx));
        // List.sort is stable, so validators of equal weight keep the order listed above.
        validators.sort(Comparator.comparingInt(AbstractDeleteMemberValidator::getWeight));
        // The loop stops at the first refusal; later validators are not run.
        for (AbstractDeleteMemberValidator validator : validators) {
            Optional<String> msg = validator.check();
            if (msg.isPresent()) {
                // a validator that found template references answers SHOW_FORM (TemplateQuoteValidator); the caller reads it from the context
                if (SHOW_FORM.equals(msg.get())) {
                    ctx.setResultShowType(SHOW_FORM);
                }
                return msg.get();
            }
        }
        // Null means every validator passed.
        return null;
    }
}
