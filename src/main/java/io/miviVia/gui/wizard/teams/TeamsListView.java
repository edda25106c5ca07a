/*
 * Shows the local endpoint's star tags as a single-selection list on a wizard page where only
 * Finish is enabled. The list model keeps no copy and reads the tags again from the endpoint each
 * time the list asks for them. While the page is shown, it listens for endpoint changes and tells
 * the list to redraw when this endpoint's tags change. It stops listening for endpoint changes
 * once the wizard finishes or is canceled.
 */
package io.miviVia.gui.wizard.teams;

import io.miviVia.MiviVia;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.gui.wizard.WizardListener;
import io.miviVia.gui.wizard.WizardPage;
import io.miviVia.gui.wizard.WizardSettings;
import io.miviVia.tag.Tag;
import io.miviVia.miviViaShell.pty.ShellConfiguration;
import io.miviVia.miviViaShell.TtyFeatures;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

public class TeamsListView extends WizardPage implements EndpointChangeListener, WizardListener {
    WizardSettings settings;
    EndpointID myEndpointID;

    /**
     * Keeps only the tags flagged as star tags, in the order getPublicTags yields them, and builds
     * a new list on every call.
     */
    private static List<Tag> getMyStarTags() {
        ArrayList<Tag> result = new ArrayList<>();
        Endpoint endpoint = MiviVia.getInstance().getMyEndpoint();

        endpoint.getPublicTags().forEach(tag -> {
            if (tag.isStarTag()) {
                result.add(tag);
            }
        });

        return result;
    }

    /**
     * A string list model for the list of starTags
     */
    static class StarTagListModel extends AbstractListModel<String> {
        @Override
        public int getSize() {
            return getMyStarTags().size();
        }

        /**
         * Each call fetches the tags again, so the size and the rows follow the endpoint's current
         * tags.
         */
        @Override
        public String getElementAt(int index) {
            ShellConfiguration shellConfiguration = TtyFeatures.getInstance().shellConfiguration;
            Tag tag = getMyStarTags().get(index);

            // Marks the tag whose ID matches the shell configuration, e.g. name "ops" with ID 7
            // gives "* ops [7]" when it matches and "ops [7]" otherwise; with no shell
            // configuration, no row is marked.
            if (shellConfiguration != null && Objects.equals(shellConfiguration.tagID, tag.tagID)) {
                return "* " + tag.tagName + " " + "[" + tag.tagID + "]";
            } else {
                return tag.tagName + " " + "[" + tag.tagID + "]";
            }
        }

        /**
         * Reports the whole list as changed, so the JList asks for its size and rows again.
         */
        public void fireContentsChanged() {
            fireContentsChanged(this, 0, getSize());
        }
    }


    final StarTagListModel listModel = new StarTagListModel();



    public TeamsListView() {
        super("Team Certificates", "Team Certificates");
        initComponents();
    }

    @Override
    public void rendering(List<WizardPage> path, WizardSettings settings) {
        // Only Finish is enabled, so the user can neither go back nor move on from this page.
        super.rendering(path, settings);
        this.settings = settings;

        setPrevEnabled(false);
        setNextEnabled(false);
        setFinishEnabled(true);

        list1.setModel(listModel);
        // The ID is stored before the listener is added, so the checks in endpointChanged and
        // endpointDeleted compare against this endpoint from the first event.
        myEndpointID = MiviVia.getInstance().getMyEndpointID();

        MiviVia.getInstance().addEndpointChangeListener(this);
        getController().addWizardListener(this);
    }

    @Override
    public void endpointChanged(Endpoint endpoint, ChangeType changeType, ChangeTarget changeTarget) {
        // Other endpoints and changes that are not tag changes are ignored, so only this
        // endpoint's tag changes redraw the list.
        if (endpoint.getEndpointID().equals(myEndpointID) && ChangeTarget.tag.equals(changeTarget)) {
            listModel.fireContentsChanged();
        }
    }

    @Override
    public void endpointDeleted(Endpoint endpoint, ChangeTarget changeTarget) {
        if (endpoint.getEndpointID().equals(myEndpointID) && ChangeTarget.tag.equals(changeTarget)) {
            listModel.fireContentsChanged();
        }
    }


    @Override
    public void onPageChanging(WizardPage newPage, List<WizardPage> path) {

    }

    @Override
    public void onPageChanged(WizardPage newPage, List<WizardPage> path) {

    }

    @Override
    public void onFinished(List<WizardPage> path, WizardSettings settings) {
        // Stops the endpoint events that would otherwise keep refreshing this page after the
        // wizard has finished.
        MiviVia.getInstance().removeEndpointChangeListener(this);

    }

    @Override
    public void onCanceled(List<WizardPage> path, WizardSettings settings) {
        MiviVia.getInstance().removeEndpointChangeListener(this);

    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        scrollPane1 = new JScrollPane();
        list1 = new JList<>();

        //======== this ========
        setLayout(new BorderLayout());

        //======== scrollPane1 ========
        {

            //---- list1 ----
            list1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // The border repeats the page title above the list inside the scroll pane.
            list1.setBorder(new TitledBorder(null, "Team Certificates", TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION));
            scrollPane1.setViewportView(list1);
        }
        add(scrollPane1, BorderLayout.CENTER);
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JScrollPane scrollPane1;
    private JList list1;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
