/*
 * Creates action sheets and their actions in one of two variants, chosen by the isTablet boolean
 * resource. Tablets get BottomActionSheet with HdMenuAction and HdMenuRedAction; other devices get
 * ActionSheet with Action and RedAction. Since every method reads the same flag, sheets and
 * actions from one factory always match.
 */
package it.brinotor.widgets;

import android.content.Context;

import it.brinotor.menu.MenuCommand;
import it.brinotor.resources.R;
import it.brinotor.widgets.handset.ActionSheet;
import it.brinotor.widgets.handset.ActionSheet.Action;
import it.brinotor.widgets.handset.ActionSheet.ActionSheetAlign;
import it.brinotor.widgets.handset.ActionSheet.BaseAction;
import it.brinotor.widgets.handset.ActionSheet.RedAction;
import it.brinotor.widgets.hd.BottomActionSheet;
import it.brinotor.widgets.hd.BottomActionSheet.HdMenuAction;
import it.brinotor.widgets.hd.BottomActionSheet.HdMenuRedAction;

public class ActionWidgetFactory {

	private Context mContext;
	private boolean mIsTablet = false;
	
	public ActionWidgetFactory(Context context) {
		mContext = context;
		// Read once here, so a configuration change after construction does not switch variants.
		mIsTablet = mContext.getResources().getBoolean(R.bool.isTablet);
	}
	
    public ActionSheet createActionSheet( final BaseAction[] actions ) {
        // Defaults: centred alignment, and useMenuAsTitle true.
        return createActionSheet( actions, ActionSheetAlign.CENTER );
    }
    
    public ActionSheet createActionSheet( final BaseAction[] actions, ActionSheetAlign alignment ) {
        return createActionSheet( actions, alignment, true );
    }
    
	public ActionSheet createActionSheet( final BaseAction[] actions, ActionSheetAlign alignment, boolean useMenuAsTitle ) {
		ActionSheet actionSheet = null;

		// The handset ActionSheet takes only the actions, so alignment and useMenuAsTitle have
		// effect only on tablets.
		if ( mIsTablet )
			actionSheet = new BottomActionSheet( mContext, actions, alignment , useMenuAsTitle );
		else
			actionSheet = new ActionSheet( mContext, actions );

		return actionSheet;
	}

	public BaseAction createAction( MenuCommand command, String title ) {
		BaseAction action = null;

		if ( mIsTablet )
			action = new HdMenuAction( command, title );
		else
			action = new Action( command, title );

		return action;
	}

	public BaseAction createRedAction( MenuCommand command, String title ) {
		BaseAction action = null;

		if ( mIsTablet )
			action = new HdMenuRedAction( command, title );
		else
			action = new RedAction( command, title );

		return action;
	}
}
