/*
 * Builds the shared property panel for transform manipulators. It holds an optional mode section
 * for choosing normal or copy mode with a copy count and a randomize flag, and a completion
 * section whose buttons apply or cancel the transform. The base constructor adds the mode section
 * at once. Subclasses add their own sections and then call addCompletionPanel, so the completion
 * buttons come last. Each nested panel moves values between its widgets and the ATransformManip
 * through updateFromProps and updateToProps.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;

import javax.swing.JButton;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.manip.ATransformManip;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.util.IntVR;

public abstract class ATransformPanel<T extends ATransformManip> extends APropEditPanel<T> {
	
	//=====================================================================
	
	// serialization
	private static final long serialVersionUID = -7914506295464486913L;

	
	private final MerlinData d_data;
	private final ModePanel d_modePnl;
	private final CompletionPanel d_completionPanel;


	protected abstract String getXformName();

	
	public ATransformPanel(MerlinData data, int maxAllowableCopies) {
		d_data = data;

		// getXformName is called here, inside the base constructor and before subclass field
		// initializers run, so overrides must not rely on subclass instance fields.
		d_completionPanel = new CompletionPanel(getXformName());
		// A maxAllowableCopies of zero or less leaves out the mode section, and d_modePnl stays
		// null.
		if(maxAllowableCopies > 0) {
			d_modePnl = new ModePanel(d_data, maxAllowableCopies);
			addSection(d_modePnl);
			// the addSeparator and addSection(d_completionPanel) will be done by subclasses after their GUI is init'd
		} else
			d_modePnl = null;
	}


	/**
	 * Subclasses call this once, after adding their own sections, to append a separator followed
	 * by the transform and cancel buttons.
	 */
	protected void addCompletionPanel() {
		addSeparator();
		addSection(d_completionPanel);
	}


	//=====================================================================
	private static class ModePanel extends APropEditPanel<ATransformManip> {
		
		// serialization
		private static final long serialVersionUID = 1942335034331146388L;
	

		// widgets
		private final guiRadioButton d_normalBtn = initButton(new guiRadioButton(Intl.intl("Normal Mode")));	
		private final guiRadioButton d_copyBtn = initButton(new guiRadioButton(Intl.intl("Copy Mode")));	
		private final guiIntField d_copiesFld;
		private final guiCheckBox d_randomizeCopiesCB; 


		public ModePanel(MerlinData data, int maxCopies) {
			super(ATransformManip.COPY_MODE_CHANGED, ATransformManip.RANDOMIZE_COPIES,
					ATransformManip.CANCELLED, ATransformManip.OBJS_TRANSFORMED);

			// init GUI fields
			d_copiesFld = initValueField(new guiIntField(IntVR.between(1, maxCopies, true, true)));
			d_randomizeCopiesCB = initButton(new guiCheckBox(Intl.intl("Randomize parameters of object copies")));
			d_randomizeCopiesCB.setToolTipText("<html>"+Intl.intl("Causes the copies of selected occupants to have randomized parameter values.<br>"+
					"Copies of occupant sources will have randomized distributions of profiles, behaviors, and flowrates."));

			guiLabel copiesLbl = new guiLabel(Intl.intl("Copies")+":");
			// Links the copy-count field, its label and the randomize box to the copy-mode radio
			// button.
			LinkStatus.link(d_copyBtn, d_copiesFld, copiesLbl, d_randomizeCopiesCB);

			// group radio buttons
			new guiButtonGroup(d_normalBtn, d_copyBtn);

			// layout GUI fields
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;			// few objects in this panel
			gb.addRow(d_normalBtn, 0);
			// When maxCopies is 1, the count field and its label are not laid out, and the field's
			// range allows only 1.
			if(maxCopies > 1) {
				gb.addRow(d_copyBtn, copiesLbl, d_copiesFld);
			} else
				gb.addRow(d_copyBtn, 0);
			gb.addIdentRow(d_randomizeCopiesCB, 0);
		}


		@Override
		protected void updateToProps(ATransformManip props) {
			// Brackets the three setters with pause and resume so they are applied as one batch.
			props.pause();
			{	
				props.setNumCopies((Integer)d_copiesFld.getValue());
				props.setCopyMode(d_copyBtn.isSelected());
				props.setRandomizeCopies(d_randomizeCopiesCB.isSelected());
			}
			props.resume();
		}


		@Override
		protected void updateFromProps(ATransformManip props) {
			// Set first, because the enable test for the randomize box below reads
			// d_copyBtn.isSelected().
			if(props.getCopyMode()) 
				d_copyBtn.setSelected(true);
			else
				d_normalBtn.setSelected(true);
			d_copiesFld.setValue(props.getNumCopies());
			// randomization only makes sense in copy mode with randomizable objects selected
			d_randomizeCopiesCB.setEnabled(d_copyBtn.isSelected() &&
					!MerlinUtil.flatten(props.getSelection(), IMerlinObj.class, MerlinUtil::canRandomize).isEmpty());
			d_randomizeCopiesCB.setSelected(props.getRandomizeCopies());
		}

	}


	//=====================================================================
	private static class CompletionPanel extends APropEditPanel<ATransformManip> {
		
		// serialization
		private static final long serialVersionUID = 4870160017984996739L;
	

		private final JButton d_xformBtn, d_cancelBtn;
		private final String d_baseXformName;


		public CompletionPanel(String xformName) {
			super(ATransformManip.CANCELLED, ATransformManip.OBJS_TRANSFORMED, ATransformManip.TRANSFORM_CHANGED,
					ATransformManip.COPY_MODE_CHANGED);
			
			d_baseXformName = xformName;

			// init buttons
			d_xformBtn = initButton(new JButton(getCopyModeName()),
					// transform objects when action is performed
					new IPropEditCommand() {
				@Override
				public void updateProp(Component src, boolean hardValidate) {		
					CompletionPanel.this.props().transform(src, () -> {});
				}
			});	

			d_cancelBtn = initButton(new JButton(Intl.intl("Cancel")),
					// cancel edit when action is performed
					new IPropEditCommand() {
				@Override
				public void updateProp(Component src, boolean hardValidate) {		
					CompletionPanel.this.props().cancel();
				}
			});	
			

			// layout buttons
			GridBagUtil.add(this, d_xformBtn,	0, 0, 1, 1,  0,  
					0, 0, 0, 0,  0.0, 0.0,	GridBagConstraints.WEST);
			GridBagUtil.add(this, d_cancelBtn,	0, 1, 1, 1, 6,  
					0, 0, 0, 0,  0.0, 0.0,	GridBagConstraints.WEST);

			// make both buttons the same size
			int btnHt =  d_xformBtn.getPreferredSize().height;
			// Both buttons take the wider preferred width and the transform button's height. The
			// sizing uses the longer Copy/name label, so a later switch to the plain name still
			// fits. For example, widths of 90 and 60 make both buttons 90 wide.
			int maxWidth = Math.max(d_xformBtn.getPreferredSize().width, d_cancelBtn.getPreferredSize().width);
			Dimension size = new Dimension(maxWidth, btnHt);
			d_xformBtn.setPreferredSize(size);
			d_cancelBtn.setPreferredSize(size);
		}


		/**
		 * Builds the copy-mode label from the localized word Copy, a slash and the base transform
		 * name.
		 */
		private String getCopyModeName() {
			return Intl.intl("Copy")+"/"+d_baseXformName;
		}


		@Override
		protected void updateFromProps(ATransformManip props) {
			// Enabled only while the manipulator reports a valid transform.
			d_xformBtn.setEnabled(props.isTransformValid());

			// always allow cancellation
			d_cancelBtn.setEnabled(true);

			// Outside copy mode the label is just the base name; in copy mode it uses the
			// Copy/name form.
			String xformName = !props.getCopyMode() ? d_baseXformName : getCopyModeName();
			d_xformBtn.setText(xformName);
		}
	}

	//=====================================================================
}
